package com.callera.rafael.visualizarordem;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the app's files: the orders list (text) and the checklists (bytes).
 */
public class FileManager {

    private static final String TAG = "FileManager";

    /**
     * Returns the whole file as text, or "" when it does not exist or cannot be read.
     */
    public static String readFromFile(File file)
    {
        if (!file.exists())
        {
            return "";
        }

        try (InputStream in = new FileInputStream(file))
        {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1)
            {
                content.write(buffer, 0, len);
            }
            return new String(content.toByteArray(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Erro ao ler " + file, e);
            return "";
        }
    }

    /**
     * Writes the text to the file, after what it holds when append is true, in its place otherwise.
     */
    public static boolean writeToFile(String data, File file, boolean append)
    {
        return write(data.getBytes(StandardCharsets.UTF_8), file, append);
    }

    /**
     * Writes the bytes as the whole file. Returns false when the write fails.
     */
    public static boolean writeToFile(byte[] data, File file)
    {
        return write(data, file, false);
    }

    private static boolean write(byte[] data, File file, boolean append)
    {
        try (OutputStream out = new FileOutputStream(file, append))
        {
            out.write(data);
            return true;
        }
        catch (IOException e)
        {
            Log.e(TAG, "Erro ao salvar " + file, e);
            return false;
        }
    }
}
