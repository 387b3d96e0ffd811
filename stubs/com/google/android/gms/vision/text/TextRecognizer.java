package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for Play services' vision TextRecognizer (not served by any registry here). It
 * recognises text for real by running Debian's Tesseract on the frame's bitmap and reading its TSV
 * rows: Tesseract's blocks, lines and words become the TextBlocks, their lines and the lines' words,
 * each with its box in the bitmap's pixels.
 */
public class TextRecognizer {
    private static final String TAG = "TextRecognizer";
    private static final int LEVEL_BLOCK = 2;
    private static final int LEVEL_LINE = 4;
    private static final int LEVEL_WORD = 5;

    private final Context mContext;

    private TextRecognizer(Context context) {
        mContext = context;
    }

    /**
     * Whether the Tesseract program can run here.
     */
    public boolean isOperational() {
        try {
            return new ProcessBuilder("tesseract", "--version")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /**
     * Gives the blocks in Tesseract's reading order, keyed 0, 1, 2 and so on; none when nothing
     * was recognised or Tesseract could not run.
     */
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File image = null;
        try {
            image = File.createTempFile("frame", ".png", mContext.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(image)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process tesseract = new ProcessBuilder("tesseract", image.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            List<String> rows;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(tesseract.getInputStream(), StandardCharsets.UTF_8))) {
                rows = reader.lines().collect(Collectors.toList());
            }
            if (tesseract.waitFor() != 0) {
                Log.e(TAG, "tesseract failed");
                return blocks;
            }
            readRows(rows, blocks);
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "Text recognition failed", e);
        } finally {
            if (image != null) {
                image.delete();
            }
        }
        return blocks;
    }

    public void release() {
    }

    /**
     * Rows are Tesseract's TSV: level, page, block, paragraph, line and word numbers, left, top,
     * width, height, confidence and text. Words are grouped into their lines, lines into their
     * blocks; a line or block without a word is left out.
     */
    private static void readRows(List<String> rows, SparseArray<TextBlock> blocks) {
        Map<String, Rect> boxes = new HashMap<>();
        Map<String, List<TextBlock>> lineWords = new LinkedHashMap<>();
        for (String row : rows) {
            String[] cols = row.split("\t", -1);
            if (cols.length < 12 || !cols[0].matches("\\d+")) {
                continue;
            }
            int level = Integer.parseInt(cols[0]);
            int left = Integer.parseInt(cols[6]);
            int top = Integer.parseInt(cols[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(cols[8]), top + Integer.parseInt(cols[9]));
            String line = cols[2] + "." + cols[3] + "." + cols[4];
            if (level == LEVEL_BLOCK) {
                boxes.put(cols[2], box);
            } else if (level == LEVEL_LINE) {
                boxes.put(line, box);
            } else if (level == LEVEL_WORD && !cols[11].trim().isEmpty()) {
                lineWords.computeIfAbsent(line, k -> new ArrayList<>())
                        .add(new TextBlock(cols[11].trim(), box, Collections.emptyList()));
            }
        }
        Map<String, List<TextBlock>> blockLines = new LinkedHashMap<>();
        for (Map.Entry<String, List<TextBlock>> words : lineWords.entrySet()) {
            String block = words.getKey().substring(0, words.getKey().indexOf('.'));
            blockLines.computeIfAbsent(block, k -> new ArrayList<>()).add(
                    new TextBlock(join(words.getValue(), " "), boxes.get(words.getKey()), words.getValue()));
        }
        for (Map.Entry<String, List<TextBlock>> lines : blockLines.entrySet()) {
            blocks.append(blocks.size(), new TextBlock(join(lines.getValue(), "\n"),
                    boxes.get(lines.getKey()), lines.getValue()));
        }
    }

    private static String join(List<TextBlock> parts, String separator) {
        return parts.stream().map(TextBlock::getValue).collect(Collectors.joining(separator));
    }

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public TextRecognizer build() {
            return new TextRecognizer(mContext);
        }
    }
}
