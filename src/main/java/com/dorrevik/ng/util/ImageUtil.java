/*
 * Handles composer pictures from choosing to upload. pickImage and captureImage start the gallery
 * or camera, getPathFromUri turns the returned Uri into a file path, and insertImage decodes that
 * file and places it at the cursor as an ImageSpan over its path mark. Before posting,
 * getImageFiles collects the marked files in text order for upload, and replaceImagePath swaps
 * each uploaded file's mark for its URL mark. The marks in the plain text, not the spans, carry
 * the paths through this chain.
 */
package com.dorrevik.ng.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.bo.ResForumUpload;
import com.dorrevik.ng.bo.ResUploadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pictures in the forum composer. A local picture stands in the text as
 * "[imgpath]/path/of/file.jpg[/imgpath]", shown as the picture itself; after the upload it is
 * replaced with "[img]url[/img]".
 */
public final class ImageUtil {

    private static final String IMG_START = "[imgpath]";
    private static final String IMG_END = "[/imgpath]";
    /**
     * Group 1 is the path between the tags. It may not contain '[', so a match always stops at the
     * first following tag.
     */
    private static final Pattern IMG_PATTERN = Pattern.compile("\\[imgpath\\]([^\\[]*)\\[/imgpath\\]");

    /**
     * Opens the gallery; the picture comes back to onActivityResult with request code 1.
     */
    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Opens the camera, which saves the photo to file; onActivityResult gets request code 2.
     * Without a file (no storage, or too little space) only a tip is shown.
     */
    public static void captureImage(Activity activity, File file) {
        if (file == null) {
            DLApp.showToastRes(StorageUtil.isExternalStorageMounted() ? R.string.tips_lack_space
                    : R.string.tips_no_card);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the photo to this file, so the caller reads the
        // picture from the file it passed in rather than from the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, 2);
    }

    /**
     * The file path of a picture the gallery returned, or null if it has none.
     */
    public static String getPathFromUri(Activity activity, Uri uri) {
        // A file Uri already holds the path; any other Uri is looked up through the content
        // resolver's DATA column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = activity.getContentResolver().query(uri,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read; an empty or null cursor leaves path null. The cursor
                // is closed whenever it was returned.
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Inserts the picture at path into the text at the cursor, shown as the picture.
     */
    public static void insertImage(Activity activity, EditText editText, String path,
            ResUploadInfo uploadInfo) {
        // An empty path or a file that cannot be decoded inserts nothing and reports nothing.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Bitmap bitmap = BitmapUtils.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        // The inserted text is the mark itself, e.g. "[imgpath]/sdcard/a.jpg[/imgpath]". The
        // field's plain text therefore still holds the path for getImageFiles, while the span
        // draws the bitmap over it.
        insertSpan(editText, createImageSpan(activity, bitmap, IMG_START + path + IMG_END));
    }

    /**
     * The text, shown as the bitmap.
     */
    public static SpannableString createImageSpan(Context context, Bitmap bitmap, String text) {
        SpannableString span = new SpannableString(text);
        // The span covers the whole text, so the entire mark is drawn as one picture.
        span.setSpan(new ImageSpan(context, bitmap), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Inserts the span at the cursor.
     */
    public static void insertSpan(EditText editText, SpannableString span) {
        Editable text = editText.getText();
        int start = editText.getSelectionStart();
        // With no selection (start -1) the span goes at the end of the text.
        text.insert(start < 0 ? text.length() : start, span);
    }

    /**
     * The file of one "[imgpath]...[/imgpath]" mark.
     */
    public static File getImageFile(String mark) {
        // Strips the tags wherever they occur, so the argument is expected to be exactly one mark
        // with nothing around it.
        return new File(mark.replace(IMG_START, "").replace(IMG_END, ""));
    }

    /**
     * The files of all picture marks in the text, in order.
     */
    public static List<File> getImageFiles(String content) {
        List<File> files = new ArrayList<File>();
        Matcher matcher = IMG_PATTERN.matcher(content);
        while (matcher.find()) {
            // Example: "hi[imgpath]/a/x.jpg[/imgpath]ok[imgpath]/b/y.png[/imgpath]" gives
            // /a/x.jpg, then /b/y.png.
            files.add(new File(matcher.group(1)));
        }
        return files;
    }

    /**
     * Replaces the marks of the uploaded file (matched by file name) with "[img]url[/img]".
     */
    public static String replaceImagePath(Activity activity, ResForumUpload.FileList file,
            String content) {
        Matcher matcher = IMG_PATTERN.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // Only the file name is compared, so marks for same-named files in different folders
            // all get this url.
            if (new File(matcher.group(1)).getName().equals(file.fileName)) {
                // quoteReplacement keeps '$' and '\' in the url literal. Marks that do not match
                // are not appended here. The next appendReplacement or appendTail copies them
                // unchanged, because the append position only moves on a replacement. Example:
                // with y.png uploaded, the x.jpg mark in the sample above stays and the y.png mark
                // becomes "[img]url[/img]".
                matcher.appendReplacement(sb, Matcher.quoteReplacement("[img]" + file.url + "[/img]"));
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
