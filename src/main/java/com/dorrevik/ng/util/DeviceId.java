/*
 * Produces a device identifier made of "sz_", 13 random digits and 2 check digits, 18 characters
 * in all, and keeps it in a file in the download directory so that later calls reuse it.
 * getDeviceId calls loadOrCreateId, which reads the file and checks the value with validateId.
 * When the file is missing, unreadable or fails the check, it falls back to generateId and saveId.
 * A failure anywhere still yields a freshly generated but unsaved identifier, so the result is
 * never null.
 */
package com.dorrevik.ng.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Random;

/**
 * DeviceId
 *
 */
public final class DeviceId {

    /**
     * deviceId
     *
     * @return String
     */
    public static String getDeviceId() {
        String deviceId;
        try {
            deviceId = loadOrCreateId();
        } catch (Exception | Error e) {
            // Also covers the IllegalStateException from StorageUtil.getDownloadDir; this fallback
            // ID is not persisted, so the next call can return a different value.
            deviceId = generateId();
        }

        return deviceId;
    }

    private static String generateId() {
        StringBuffer sb = new StringBuffer();
        String s = "0123456789";
        Random rand = new Random();
        for (int i = 0; i < 13; i++) {
            int index = rand.nextInt(s.length()); // 取得随机数
            char ch = s.charAt(index); // 取得字符
            sb.append(ch);
        }
        // Check digits are computed before the prefix is inserted, over the 13 random digits only,
        // which is the same span validateId recomputes (characters 3 to length-2).
        appendCheckDigits(sb);
        sb.insert(0, "sz_");
        return sb.toString();
    }

    /**
     * Appends the last digit of the product of the nonzero digits, then the last digit of their
     * sum. Example: 1234567890123 gives product 2177280 → 0 and sum 51 → 1, so "01" is appended.
     * Non-digits are skipped. The int product can wrap for many large digits; it wraps identically
     * here and in validateId, and Math.abs keeps each result in 0–9.
     */
    private static String appendCheckDigits(StringBuffer sb) {
        String str = sb.toString();
        int digits_multiple_module = 1;
        int digits_addition_module = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i); // 取得字符
            if (Character.isDigit(ch)) {
                int digit = Integer.parseInt(String.valueOf(ch));
                if (digit != 0) {
                    digits_multiple_module *= digit;
                }
                digits_addition_module += digit;
            }
        }

        sb.append(String.valueOf(Math.abs(digits_multiple_module % 10)));
        sb.append(String.valueOf(Math.abs(digits_addition_module % 10)));
        return sb.toString();
    }

    private static String loadOrCreateId() {
        String deviceId;
        File file = StorageUtil.getDownloadDir();
        // A null directory means external storage is not mounted; the ID is then generated but not
        // saved.
        if (file == null) {
            deviceId = generateId();
        } else if (!file.exists()) {
            file.mkdirs();
            deviceId = generateId();
            saveId(deviceId);
        } else {
            try {
                File f = new File(file, "dangleyouxi.wyzx");

                if (!f.exists()) {
                    f.createNewFile();
                    deviceId = generateId();
                    saveId(deviceId);
                } else {
                    FileReader fr = new FileReader(f);
                    BufferedReader br = new BufferedReader(fr);
                    // Only the first line is read; saveId writes the ID with no line break.
                    deviceId = validateId(br.readLine());
                    if (deviceId == null) {
                        deviceId = generateId();
                        saveId(deviceId);
                    }
                    br.close();
                }
            } catch (Exception e) {
                // Also reached when validateId's parseInt meets non-digit check characters; the
                // new ID replaces the file contents.
                deviceId = generateId();
                saveId(deviceId);
            }
        }

        return deviceId;
    }

    /**
     * Returns id unchanged only when it has exactly 18 characters, starts with "sz_" and ends with
     * the check digits recomputed from characters 3 through 15; otherwise it returns null.
     */
    private static String validateId(String id) {
        if (id == null) {
            return null;
        }

        if (!id.startsWith("sz_")) {
            return null;
        }

        if (id.length() == 18) {// 验证校验位
            int digits_multiple_module = 1;
            int digits_addition_module = 0;
            String str = id.substring(3, id.length() - 2);
            int digits_multiple_module1 =
                    Integer.parseInt(id.substring(id.length() - 2, id.length() - 1));
            int digits_addition_module1 =
                    Integer.parseInt(id.substring(id.length() - 1, id.length()));

            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i); // 取得字符
                if (Character.isDigit(ch)) {
                    int digit = Integer.parseInt(String.valueOf(ch));
                    if (digit != 0) {
                        digits_multiple_module *= digit;
                    }
                    digits_addition_module += digit;
                }
            }

            digits_multiple_module = Math.abs(digits_multiple_module % 10);
            digits_addition_module = Math.abs(digits_addition_module % 10);
            if (digits_multiple_module1 != digits_multiple_module
                    || digits_addition_module1 != digits_addition_module) {
                return null;
            }
        } else {
            return null;
        }

        return id;
    }

    /**
     * Deletes and recreates the ID file before writing; every failure, including a null directory,
     * is swallowed, so callers cannot tell whether the ID was stored.
     */
    private static void saveId(String id) {
        try {
            File file = StorageUtil.getDownloadDir();
            if (!file.exists()) {
                file.mkdirs();
            }

            File f = new File(file, "dangleyouxi.wyzx");
            if (!f.exists()) {
                f.createNewFile();
            } else {
                f.delete();
                f.createNewFile();
            }
            BufferedWriter bw = new BufferedWriter(new FileWriter(f));
            bw.write(id);
            bw.close();
        } catch (Throwable ignored) {
            return;
        }
    }

}
