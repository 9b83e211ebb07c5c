package net.midario.khtoolbox.utility;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Helper class for saving files to the file system.
 */
public class KHFileUtility {

    private static final String IMAGE_DIRECTORY_NAME = "images";
    private static final String SOUND_DIRECTORY_NAME = "sounds";


    /**
     * Will save the supplied bitmap to device files at the specified uri.
     * 
     * @param bitmap The bitmap to save to the uri
     * @param uri The uri to save the sub-directories and the file to.
     */
    public static void saveBitmapToUri(Bitmap bitmap, Uri uri) {
    	
        // The uri path is used as an absolute filesystem path: every segment except the last
        // becomes a directory under the root, and the last segment is the file name. An empty path
        // makes the next line throw.
        List<String> paths = uri.getPathSegments();
        Log.d("KHFU", "paths: " + paths);
        
        String fileName = paths.get(paths.size() - 1);
        String dirs = File.separator;
        
        for (int i=0; i<paths.size()-1; ++i) {
            dirs += (paths.get(i) + File.separator);
        }
        
        Log.d("KHFU", "directories string: " + dirs);
        
        /* Create the directory string */
        File dir = new File(dirs);
        if (!dir.isDirectory()) {
            /* Make sure the directory is created */
            Log.d("KHFU", "creating pics directory");
            dir.mkdirs();
        }
        File saveFile = new File(dir, fileName);

        if (!saveFile.isFile()) {
            /* Make sure the file exists */
            try {
                saveFile.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        /* Write the picture to a file */
        try {
            Log.d("KHFU", "creating bitmap at file from uri");
            FileOutputStream out = new FileOutputStream(saveFile);
            // The image is always written as JPEG at quality 100, whatever the file name says.
            // Errors are only printed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Checks if external storage is mounted read only.
     *  
     * @return true if the external storage is mounted read only, false otherwise.
     */
    public static boolean isExternalStorageReadOnly() {
        String externalStorageState = Environment.getExternalStorageState();
            
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
            return true;
        }

        return false;
    }
    
    /**
     * Checks if external storage is mounted for reading and writing.
     * 
     * @return true if the external storage is mounted for read and write, false otherwise.
     */
    public static boolean isExternalStorageAvailable() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }
        
        return  mExternalStorageAvailable;
    }
    
    
    public static FileWriter externalFileWriterAtPath(String path) {
        FileWriter fileWriter = null;
        
        try {
            String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            fileWriter = new FileWriter(absolutePath + path);
        }
        catch (Exception e) {
            Log.e("KHFileUtility", "Error getting file writer for path: " + path + ", with message: " + e.getMessage());
        }
        
        return fileWriter;
    }
    
    
    /**
     * Save the supplied bitmap as an image with the supplied name on the operating systems
     * external data storage.
     * 
     * @param bitmapImage The bitmapped image that we want to record.
     * @param imageFileName The file name to record the image with.
     * @param context The application context
     * @param directory The directory, relative to the external storage root, to save it in.
     * @return The absolute path to the image, null if no file was created.
     */
    public static String saveImageToExternalStorage(Bitmap bitmapImage, String imageFileName, Context context, String directory) {
        // The directory is resolved relative to the external storage root. Callers should check
        // isExternalStorageAvailable first.
        File sysDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + directory);
        // Create the directory
        if (!sysDir.exists()) {
            sysDir.mkdirs();
        }
       
        // The .jpg extension is always appended, so callers should pass the name without an
        // extension.
        imageFileName += ".jpg";

        File mypath = new File(sysDir.getAbsolutePath() + "/" + imageFileName);
        String saveFile = null;
        FileOutputStream fos = null;
        try {
            mypath.createNewFile();
           fos = new FileOutputStream(mypath);
           
            // A path is returned only if compression reported success; any exception returns null.
            if (bitmapImage.compress(CompressFormat.JPEG, 100, fos)) {
                saveFile = mypath.getAbsolutePath();
            }
            fos.close();
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return saveFile;
    }
    
    /**
     * Will save the supplied Bitmap image as PNG to the internal image
     * directory with the given name.
     * Will return the absolute path string of the target file, null if the
     * arguments are invalid.
     * 
     * @param bitmapImage The image to write to the disk system
     * @param imageFileName The file name to write the image to
     * @param context The application context
     * @return The absolute path to the image, null if the arguments are invalid.
     */
    public static String saveImageToInternalImageDirectory(Bitmap bitmapImage, String imageFileName, Context context) {
        if (bitmapImage != null && imageFileName != null && !imageFileName.isEmpty()) {
            return saveImageToInternalImageDirectory(bitmapImage, imageFileName, context, CompressFormat.PNG); 
        }
        
        return null;
    }
    
    /**
     * Will save the supplied bitmap image to the file system with the given name.
     * Will return the absolute path string of the target file, null if the
     * arguments are invalid.
     * 
     * @param bitmapImage The image to write to the disk system
     * @param imageFileName The file name to write the image to
     * @param context The application context
     * @param compressFormat The image format to save the image according to.
     * @return The absolute path to the image, null if the arguments are invalid.
     */
    public static String saveImageToInternalImageDirectory(Bitmap bitmapImage, String imageFileName, Context context, CompressFormat compressFormat) {
        
        // The returned path is not a guarantee that anything was written, because write failures
        // are swallowed and the path is returned anyway.
        if (bitmapImage == null || imageFileName == null || imageFileName.isEmpty()) {
            return null;
        }
        
        File directory = internalImageDirectory(context);
    
        // Create file
        File mypath = new File(directory, imageFileName);
        FileOutputStream fos = null;
        try {           
           // An existing file with the same name is overwritten.
           fos = new FileOutputStream(mypath);
            bitmapImage.compress(compressFormat, 100, fos);
            fos.close();
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return mypath.getAbsolutePath();
    }
    
    
    /**
     * Returns a file object for the supplied resource
     * @param imageFileName The full file name with extension of the image
     * @param context The application context
     * @return NULL if the file does not exist, the file otherwise
     */
    public static File getImageFileFromInternalImageDirectory(String imageFileName, Context context) {
        
        File mypath = new File(internalImageDirectory(context), imageFileName);
        if (mypath.exists()) {
            return mypath;
        }
        
        return null;
    }
    
    /**
     * Will load the image for the supplied backing file resource, rotated
     * based on its EXIF orientation.
     * 
     * @param imageFileName The full file name with extension of the image 
     * @param context The application context
     * @param rotate Currently unused; the image is always rotated based on EXIF data.
     * @return null if there's a problem with the file or it doesn't exist, the 
     * bitmap description otherwise
     */
    public static Bitmap loadImageFromInternalImageDirectory(String imageFileName, Context context, boolean rotate ) {
        Bitmap image = null;
        try {
            File mypath = new File(internalImageDirectory(context), imageFileName);
            /* grab the exif data, 1 is the default if there is not orientation flag in the data */
            ExifInterface exif = new ExifInterface(mypath.getPath());
            // Only the 90, 180 and 270 orientations are handled. Mirrored or missing tags leave
            // the image unrotated.
            int result = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            Log.d("KHFileUtility", "The orientation is: " + result);
            /* set the degree starting to 0 */
            int degree = 0;
            /* based on the the result we set the degree that the image will be rotated. */
            if ( ExifInterface.ORIENTATION_ROTATE_90 == result ) {
                degree = 90;
            }
            else if ( ExifInterface.ORIENTATION_ROTATE_180 == result ) {
                degree = 180;
            }
            else if ( ExifInterface.ORIENTATION_ROTATE_270 == result ) {
                degree = 270;
            }
            Matrix matrix = new Matrix();            
            /* rotate the matrix to the orientation of the stored image */
            matrix.postRotate( degree );            
            /* read the image */
            FileInputStream fis = new FileInputStream(mypath);
            try {
                image =  BitmapFactory.decodeStream(fis);
            }
            finally {
                fis.close();
            }
            if (image == null) return null;
            /* create a transformed bitmap based on the rotation */
            Bitmap transformedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
           
            return transformedBitmap;
            
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        return image;
    }


    
    /**
     * Does not download anything yet; only checks that the supplied url
     * string is a well formed url.
     * 
     * @param fileUrl The url string to the remote file
     * @return Always null
     */
    public static Bitmap downloadImage(String fileUrl) {
        try {
            URL url = new URL(fileUrl);
            url.getPath();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Will attempt to save the supplied sound byte data to the filesystem
     * using the supplied file name.  Will return the absolute path string of
     * the target file, null if the arguments are invalid.
     * 
     * @param soundData The byte data for the audio file
     * @param fileName The file name to write the audio to, with extension
     * @param context The application context
     * @return The absolute path string of the target file, null if the arguments are invalid.
     */
    public static String saveAudioFileToInternalSoundDirectory(byte[] soundData, String fileName, Context context) {
        
        if (soundData == null || fileName == null || fileName.isEmpty()) {
            return null;
        }
        
        File directory = internalAudioDirectory(context);
            
        // Create file
        File mypath = new File(directory, fileName);
        FileOutputStream fos = null;
        try {           
           fos = new FileOutputStream(mypath);
           fos.write(soundData);
            fos.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
                
        // As with images, the path is returned even if the write failed.
        return mypath.getAbsolutePath();
    }
    
    /**
     * Returns a file object for the supplied resource
     * @param audioFileName The full file name with extension of the audio file
     * @param context The application context
     * @return NULL if the file does not exist, the file otherwise
     */
    public static File getAudioFileFromInternalDirectory(String audioFileName, Context context) {
        File mypath = new File(internalAudioDirectory(context), audioFileName);
        if (mypath.exists()) {
            return mypath;
        }
        
        return null;
    }
    
    /**
     * Returns the internal image directory
     * @param context the application context
     * @return the internal image directory
     */
    public static File internalImageDirectory(Context context) {
        ContextWrapper cw = new ContextWrapper(context);
        // getDir creates the directory if it is missing, so callers can write into it without
        // checking first.
        File directory = cw.getDir(IMAGE_DIRECTORY_NAME, Context.MODE_PRIVATE);
        /* set mode to private to ensure that it's private to this app only */
        return directory;
    }
    
    /**
     * Will get the internal directory for audio data.
     * @param context
     * @return The internal audio directory
     */
    public static File internalAudioDirectory(Context context) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(SOUND_DIRECTORY_NAME, Context.MODE_PRIVATE);
        /* set mode to private to ensure that it's private to this app only */
        return directory;        
    }
}
