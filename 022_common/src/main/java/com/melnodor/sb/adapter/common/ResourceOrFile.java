package com.melnodor.sb.adapter.common;

import com.melnodor.sb.operator.Operator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class for reading either a file or a packaged resource. Used to create 
 * an open file handle for the user's specific configuration file.
 */
public class ResourceOrFile
{
   // The filename as given if opened as a packaged resource, or the absolute path if opened as a file;
   // look at 'isFile' for the type
   private String filename;

   // fully resolved File/filename
   private File file; 
   private InputStream inputStream;
   
   // True if 'filename' is a file, false if a packaged resource
   private boolean isFile; 
   
   /**
    * Opens nothing. file and inputStream stay null until open fills them, so getAbsolutePath
    * throws NullPointerException on such an instance.
    */
   public ResourceOrFile(String filename, boolean isFile) { this.filename = filename; this.isFile = isFile; }

   public String getFilename(){
      return filename;
   }
   
   public String getAbsolutePath()
   {
      return file.getAbsolutePath();
   }
   
   public File getFile(){
      return file;
   }
   
   public InputStream getInputStream(){
      return inputStream;
   }
   
   public String getOpenType(){
      return isFile ? "file" : "resource";
   }
   
   public void close() {
      // May be called before open; a close error is dropped.
      if(inputStream != null) {
         try {
            inputStream.close();
         } catch(IOException e) {
         }
      }
   }
   
   /**
    * Open a user-configured file as either a packaged resource or a file
    * @param filename Provided file name
    * @param op StreamBase Operator from the caller 
    * @return the opened resource or file
    * @throws Exception when 'filename' can't be opened as either a resource or a file
    */
   public static ResourceOrFile open(String filename, Operator op)
         throws Exception
   {
      ResourceOrFile ret = new ResourceOrFile(filename, true);
      try
      {
         ret.filename = filename;
         // The packaged resource is tried first. Any failure here, including one while opening the
         // stream, falls back to the name as a plain path, resolved against the working directory
         // when relative.
         ret.file = op.getResourceFile(filename);
         ret.inputStream = new FileInputStream(ret.file);
         ret.isFile = false;
      }
      catch( Exception e )
      {
         // TODO: Here we need to distinguish between a NOT_FOUND resource and
         // an inability to read an existing resource file 
         ret.file = new File(filename);
         ret.filename = ret.file.getAbsolutePath();
         // If this also fails, its exception propagates and the resource error is lost.
         ret.inputStream = new FileInputStream(ret.file);
         ret.isFile = true;
      }

      return ret;
   }


}
