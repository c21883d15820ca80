/*
 * Maps a file name to a per-file folder under the app's external files directory, checks whether a
 * path holds a regular file, sorts File arrays and looks up resource ids by name. The folder name
 * is the file name with every '.' turned into '_', and getBitmapFile, getJsonFile and getFileDir
 * all build it the same way, so they point into the same directory. The first two create the
 * folder if it is missing, while getFileDir only builds the path.
 */
package com.obvirel.be2share.fileshare.appt.util;

import android.app.Activity;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtils {

    /**
     * Values passed as compareType to sortFileList.
     */
    public static int COMPARETYPE_NAME = 0;
    public static int COMPARETYPE_DATE = 1;

    /**
     * Resources.getIdentifier returns 0 when no resource of that name and type exists.
     */
    public static int findResourceId(Activity activity, String variableName, String type) {
        return activity.getResources().getIdentifier(variableName, type, activity.getPackageName());
    }

    /**
     * Example: file "doc.pdf" and page 3 give the file doc_pdf/doc_pdf_3.jpg. Any exception is
     * caught, and the method then returns null.
     */
    public static File getBitmapFile(Activity activity, final String file, int page){
        File bitmapFile = null;
        try{
            String name = file.replace('.', '_');
            File bitmapDir = new File(activity.getExternalFilesDir(null).getPath()+"/"+name);
            if(!bitmapDir.exists()){
                // mkdir creates only this last level under the external files directory.
                bitmapDir.mkdir();
            }

            bitmapFile = new File(bitmapDir, name+"_"+page+".jpg");

        }catch(Exception e){
            e.printStackTrace();
        }

        return bitmapFile;
    }

    /**
     * Unlike getBitmapFile, this method catches nothing, so exceptions reach the caller.
     */
    public static File getJsonFile(Activity activity, final String file){
        String name = file.replace('.', '_');
        File bitmapDir = new File(activity.getExternalFilesDir(null).getPath()+"/"+name);
        if(!bitmapDir.exists()){
            bitmapDir.mkdir();
        }

        return new File(bitmapDir, "config.dat");
    }

    public static File getFileDir(Activity activity, final String file){
        String name = file.replace('.', '_');
        return new File(activity.getExternalFilesDir(null).getPath()+"/"+name);
    }

    /**
     * A path that is not a directory, including one that does not exist, gives true. A directory
     * gives true only if at least one direct child is not a directory; subfolders are not
     * searched, and an empty or unlistable directory gives false.
     */
    public static boolean isContainFile(String path){

        boolean bContainFile = false;

        File file = new File(path);

        if(file.isDirectory()){
            File[] fList = file.listFiles();
            if(fList != null && fList.length != 0){
                for (int i=0; i<fList.length; i++){
                    if(!fList[i].isDirectory()){
                        bContainFile = true;
                        break;
                    }
                }
            }
        }else{
            bContainFile = true;
        }

        return bContainFile;
    }

    /**
     * Sorts the array in place in ascending order and returns that same array. Names compare
     * case-sensitively, and dates compare oldest first. Any other compareType makes every pair
     * equal, and since Arrays.sort on objects is stable, the order is left unchanged.
     */
    public  static File[] sortFileList(File[] list, final int compareType){
        Arrays.sort(list, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {

                String str1 = "";
                String str2 = "";

                if(compareType == COMPARETYPE_NAME){
                    str1  = ((File) o1).getName();
                    str2 = ((File) o2).getName();
                }else if(compareType == COMPARETYPE_DATE){
                    return Long.valueOf(((File) o1).lastModified()).compareTo(((File) o2).lastModified());
                }

                return str1.compareTo(str2);
            }
        });

        return list;
    }
}
