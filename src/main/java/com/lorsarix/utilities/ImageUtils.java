/*
 * Copies an image referenced by a content URI into a downsampled JPEG file and returns that file's
 * path. loadScaledImage opens the URI through the application's content resolver. decodeSampled
 * reads the image bounds, then picks or applies a sample size. saveBitmapToFile creates a
 * timestamped file with createImageFile, and writeBitmap compresses the bitmap into it.
 * Out-of-memory errors are met with garbage collection and a retry, and inside decodeSampled by
 * raising the sample size.
 */
package com.lorsarix.utilities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.lorsarix.Application;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

//class is used to resize pictures and save them as JPEG files
public final class ImageUtils
{
   /**
    * Returns the absolute path of the new JPEG, or null if the URI cannot be opened, the decode
    * gives no bitmap, or the output file cannot be created. A null sampleSize lets decodeSampled
    * choose one that fits a 1920x1080 frame.
    */
   public static String loadScaledImage(Activity context, Uri imageUri, Integer sampleSize) 
	{
      String imagePath = null;
      Bitmap sampledBitmap = null;
      FileDescriptor fileDescriptor = null;
      ParcelFileDescriptor parcelFileDescriptor = null;
      
      try
      {
      	parcelFileDescriptor = Application.getInstance().getContentResolver().openFileDescriptor(imageUri, "r");
         fileDescriptor = parcelFileDescriptor.getFileDescriptor();
         sampledBitmap = decodeSampled(fileDescriptor, sampleSize);
         parcelFileDescriptor.close();
         imagePath = saveBitmapToFile(context, sampledBitmap);
      } catch (IOException e) 
      {
         e.printStackTrace();
      } catch (OutOfMemoryError o) 
      {
         // On an out-of-memory error the runtime gets a collection hint and a 50 ms pause, then
         // the failed steps are retried: decoding only if no bitmap was produced, then closing and
         // saving. A second such error leaves imagePath null.
         System.gc();

         try 
         {
            Thread.sleep(50);
         } catch (InterruptedException interruptedException) 
         {
            interruptedException.printStackTrace();
         }

         try 
         {
            if (sampledBitmap == null) sampledBitmap = decodeSampled(fileDescriptor, sampleSize);
            parcelFileDescriptor.close();
            imagePath = saveBitmapToFile(context, sampledBitmap);
         } catch(OutOfMemoryError e) 
         {
            e.printStackTrace();
            System.gc();
            try 
            {
               Thread.sleep(50);
            } catch (InterruptedException interruptedException) 
            {
               interruptedException.printStackTrace();
            }
         } catch (IOException io)
         {
            io.printStackTrace();
         }
      }
      return imagePath;
   }

   /**
    * The first pass with inJustDecodeBounds fills only outWidth and outHeight without allocating
    * pixels. The loop below decodes for real with the chosen inSampleSize.
    */
   private static Bitmap decodeSampled(FileDescriptor fileDescriptor, Integer sampleSize) 
   {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
      Bitmap bitmap = null;
      if (sampleSize == null) 
      {
         // Landscape images are fitted to 1920x1080 and portrait or square ones to 1080x1920, so
         // the long side is always compared with 1920.
         if(options.outHeight < options.outWidth)
         {
            sampleSize = calculateSampleSize(options.outWidth, options.outHeight, 1920, 1080);
         }
         else
         {
            sampleSize = calculateSampleSize(options.outWidth, options.outHeight, 1080, 1920);
         }
      }

      while (true) 
      {
         options.inSampleSize = sampleSize;
         options.inJustDecodeBounds = false;
         try 
         {
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            break;
         } catch (OutOfMemoryError e) 
         {
            // Each out-of-memory error raises the sample size by 2 and decodes again. The loop
            // ends only when a decode returns without that error.
            sampleSize = sampleSize + 2;
         }
      }
      return bitmap;
   }

   /**
    * Returns a power of two: while either side exceeds the request, both sides are halved and the
    * result doubled. For 4000x3000 against 1920x1080, 3000 > 1080 gives 2000x1500, still too tall,
    * then 1000x750, which fits, so the result is 1 * 2 * 2 = 4.
    */
   private static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight)
   {
      int inSampleSize = 1;
      new StringBuilder(128).append("calculating the new sample size with current height: " + height + " and width: " + width);
      
      if (height > reqHeight || width > reqWidth)
      {
         final int halfHeight = height / 2;
         final int halfWidth = width / 2;

         // Halve the dimensions until both fit within the requested size,
         // doubling the sample size with each step.
         inSampleSize = calculateSampleSize(halfWidth, halfHeight, reqWidth, reqHeight) * 2;
      }
      return inSampleSize;
   }

   private static String saveBitmapToFile(Activity context, Bitmap bitmap) 
   {
      if (bitmap != null) 
      {
         try 
         {
            File f = createImageFile(context, true);
            writeBitmap(bitmap, f);
            
            return f.getAbsolutePath();
         } catch (Exception e) 
         {
            e.printStackTrace();
         }
      }
      return null;
   }

   private static File writeBitmap(Bitmap bitmap, File f) 
   {
      FileOutputStream fileOutputStream = null;
      try 
      {
         new StringBuilder(64).append("Saving bitmap to file: " + f.getAbsolutePath());
         f.createNewFile();
         fileOutputStream = new FileOutputStream(f);
         bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      } catch (Exception e) 
      {
         return null;
      }
      return f;
   }

   /**
    * The name is the timestamp, an underscore, a random part added by File.createTempFile and the
    * .jpg suffix, so files made in the same second do not collide. With sdCard true the file goes
    * into a fixed subfolder of the external storage root, created if absent; otherwise it goes
    * into the app's own pictures folder.
    */
   public static File createImageFile(Activity context, boolean sdCard) throws IOException 
   {
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
      String imageFileName = timeStamp + '_';
      File storageDir = null;
     
      if (!sdCard) storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      else
      {
        File imageDirectory = Environment.getExternalStorageDirectory();
        storageDir = new File(imageDirectory, "grooveip/media/sendMMS");
        storageDir.mkdirs();
      }

      File image = File.createTempFile(imageFileName,".jpg",storageDir);
      return image;
   }
}
