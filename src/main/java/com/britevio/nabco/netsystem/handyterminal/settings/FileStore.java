package com.britevio.nabco.netsystem.handyterminal.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Scanner;

/**
 * Makes file operations.
 */
public class FileStore {

	/** Store. */
	private static final FileStore instance = new FileStore();

	/**
	 * Prevents instantiation.
	 */
	private FileStore() {
		// The instance is created eagerly, so this migration runs once per process, the first time
		// FileStore is touched. It uses whatever language AppState reports at that moment, so only
		// that language's data folder is renamed.
		migrateLegacyDir();
	}

	/**
	 * Renames the old directory "SSP-A6" to "SSP-A6X".
	 */
	private void migrateLegacyDir() {
		String base = Environment.getExternalStorageDirectory().getPath() + "/ht/";
		AppState appState = AppState.getInstance();
		int langID = appState.getMode();
		String dataDirName = dataFolderName(langID);
		String legacyDirName = base + dataDirName + "/SSP-A6";
		String newDirName = base + dataDirName + "/SSP-A6X";

		if (exists2(legacyDirName)) {
			// The result of renameTo is not checked. If the rename fails, for example because
			// SSP-A6X already exists, the legacy folder stays where it is.
			new File(legacyDirName).renameTo(new File(newDirName));
		}
	}

	
	/**
	 * Gets the store.
	 * @return The store.
	 */
	public static FileStore getInstance() {
		return instance;
	}
	
	/**
	 * Builds a display string with localized unit suffixes. Calendar.MONTH is zero-based, hence
	 * the +1, so March prints as 03.
	 */
	public String formatDateTime(Context context) {
		// Gets the current time.
		HtLogger.logMethod();
		Calendar cal = Calendar.getInstance();
		
		// Formats the time and returns.
		String stringDateTime = cal.get(Calendar.YEAR)
				+ context.getString(R.string.cmn_year)
				+ String.format(Locale.US, "%1$02d",
						cal.get(Calendar.MONTH) + 1)
				+ context.getString(R.string.cmn_month)
				+ String.format(Locale.US, "%1$02d", cal.get(Calendar.DATE))
				+ context.getString(R.string.cmn_day)
				+ String.format(Locale.US, "%1$02d",
						cal.get(Calendar.HOUR_OF_DAY))
				+ context.getString(R.string.cmn_hour)
				+ String.format(Locale.US, "%1$02d", cal.get(Calendar.MINUTE))
				+ context.getString(R.string.cmn_min)
				+ String.format(Locale.US, "%1$02d", cal.get(Calendar.SECOND))
				+ context.getString(R.string.cmn_sec);
		return stringDateTime;		
	}
	
	/**
	 * Appends the current time to the given name.
	 * 
	 * @param base Base name.
	 * @return In the format of "base_yyMMdd_HHmmss".
	 */
	public String buildTimestampName(String base) {
		HtLogger.logMethod();

		// Gets the current time.
		Calendar cal = Calendar.getInstance();
		
		// Formats the time and returns.
		String fileName = base
				+ "_"
				+ String.format(Locale.US, "%1$02d", cal.get(Calendar.YEAR)
						- 2000)
				+ String.format(Locale.US, "%1$02d", cal.get(Calendar.MONTH) + 1)
				+ String.format(Locale.US, "%1$02d", cal.get(Calendar.DATE))
				+ "_"
				+ String.format(Locale.US, "%1$02d", cal.get(Calendar.HOUR_OF_DAY))
				+ String.format(Locale.US, "%1$02d", cal.get(Calendar.MINUTE))
				+ String.format(Locale.US, "%1$02d", cal.get(Calendar.SECOND));

		return fileName;
	}

	/**
	 * Determines whether the specified mount point is listed in /proc/mounts.
	 * 
	 * @param mntPoint
	 *            Mount point.
	 * @return The existence.
	 */
	private boolean isMounted(String mntPoint) {
		HtLogger.logMethod();

		Scanner scan = null;
		boolean isMounted = false;

		try {
			File loc = new File("/proc/mounts");
			FileInputStream device = new FileInputStream(loc);

			scan = new Scanner(device);

			String line;
			while (scan.hasNextLine()) {
				line = scan.nextLine();

				// The second whitespace-separated field of a /proc/mounts line is the mount point,
				// and it must equal the given mount point exactly.
				String[] fields = line.split("\\s+");
				if (fields.length > 1 && fields[1].equals(mntPoint)) {
					isMounted = true;
					break;
				}
			}

		} catch (FileNotFoundException e) {
			// A missing /proc/mounts becomes an unchecked exception, not a false result.
			throw new RuntimeException(e);

		} finally {
			if (scan != null) {
				scan.close();
			}
		}

		// Returns true, in case of mounted.
		return isMounted;
	}

	/**
	 * Determines whether the specified file exists.
	 * @param filePath filePath
	 * @return true Exist
	 */
	public boolean exists2(String filePath) {
		HtLogger.logMethod();
		
		File file = new File(filePath);		
		return file.exists();
	}	
	
	/**
	 * Finds the targeted file.
	 * 
	 * @param path absolute path
	 * @param extention Extension
	 * @param fileName File name without the extension
	 * @return Targeted file
	 */
	public String findFile(String path, String extention, String fileName) {

		// Checks whether the file name is specified.
		if ( fileName==null || fileName.equals("")) {
			return null;
		}

		ArrayList<String> files = listFileNames(path, extention);

		// Targeted file name with the extension.
		String ext = fileName + "." + extention;

		for (String file : files) {
			// The match is exact and case-sensitive. It returns the bare name with its extension,
			// not a full path.
			if (file.equals(ext)) {
				return file;
			}
		}

		return null;
	}
	
	/**
	 * Merges the external driver name and internal driver name.
	 * 
	 * @param listMergeResult list for storing the resulting folders.
	 * @param dataFolderName Data folder name.
	 * @param bdCodemti2 Subfolder name ("" for none).
	 * @param context Activity context.
	 * @return The drive names.
	 */
	public ArrayList<String> addStorageRoots(ArrayList<String> listMergeResult, String dataFolderName, String bdCodemti2, Context context) {
		HtLogger.logMethod();

		ArrayList<String> listDriveName = new ArrayList<String>();
		String bdCodemuti2 = "";
		
		// bdCodemti2 must not be null; pass "" for no subfolder.
		if (bdCodemti2.equals(""))
			bdCodemuti2 =  "";
		else
			bdCodemuti2 =  "/" + bdCodemti2;

		// Checks whether the storage card is mounted.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// Labels and paths are appended in step, so label i matches path i only if
				// listMergeResult was empty on entry.
				listDriveName.add(context.getResources().getString(R.string.loaddlg_innerCmn));

				listMergeResult.add(Environment.getExternalStorageDirectory().getPath()
						+ "/ht/" + dataFolderName + bdCodemuti2);
			}

			// Checks the secondary storage.
			String secondaryStorage = findExternalStorage(context
					.getApplicationContext());
			// Only the first secondary storage found is offered.
			if (secondaryStorage != null) {
				listDriveName.add(context.getResources().getString(R.string.loaddlg_sdcard));

				listMergeResult.add(secondaryStorage + "/ht/" + dataFolderName
						+ bdCodemuti2);
			}

		return listDriveName;
	}


	/**
	 * Scans the media file.
	 * @param context Application context
	 * @param path Folder
	 * @param fileName File name 
	 * @return Scan result
	 */
	public boolean scanMediaFile(Context context, String path, String fileName) {

		HtLogger.logMethod();

		// Generates a File object.
		File file = new File(path, fileName);

		// A missing file sends no broadcast and returns false.
		if (file.exists()) {
			// File exists.

			Uri uri = Uri.fromFile(file);

			// Generates the broadcast.
			Intent scanner = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
			context.sendBroadcast(scanner);

			return true;
		}

		return false;
	}

	/**
	 * Deletes the file.
	 *
	 * @param path Folder.
	 * @param fileName File name.
	 * @return Whether the deletion was successful.
	 */
	public boolean deleteFile(String path , String fileName) {

		HtLogger.logMethod();

		// Checks the argument.
		if (path == null || fileName == null) {
			return false;
		}
		File file = new File(path, fileName);
		// Checks whether the file exists.
		if (file.exists()) {
			// File exists.
			return file.delete();
			
		} else {
			// The deletion target does not exist.
			return false;
		}
	}

	/**
	 * Copies the file as is.
	 *
	 * @param pathFromRead Source folder.
	 * @param fileNameFromRead Source file name.
	 * @param pathNameCopyTo Destination folder.
	 * @param fileNameCopyTo Destination file name.
	 * @return true: Success
	 */
	public boolean copyFile(String pathFromRead, String fileNameFromRead, String pathNameCopyTo, String fileNameCopyTo) {

		boolean result = false;

		// Checks the argument.
		if (pathFromRead == null || fileNameFromRead == null || pathNameCopyTo == null
				|| fileNameCopyTo == null) {
			return false;
		}

		File sourceFile = new File(Toaster.joinPath(new String[] { pathFromRead, fileNameFromRead }));
		// Checks whether the file exists.
		if (sourceFile.exists()
				// Creates the destination folder.
				&& ensureDir(pathNameCopyTo)) {
			
			File destffile = new File(Toaster.joinPath(new String[] {
					pathNameCopyTo, fileNameCopyTo }));
			
			java.nio.channels.FileChannel srcChannel = null;
			java.nio.channels.FileChannel destChannel = null;

			try {
				// If the source cannot be opened, the method returns before any destination file
				// is created or truncated.
				srcChannel = new FileInputStream(sourceFile).getChannel();
			} catch (IOException e) {
				return false;
			}

			try {

				// An existing destination file is truncated and overwritten.
				destChannel = new FileOutputStream(destffile).getChannel();

				srcChannel.transferTo( 0, srcChannel.size(), destChannel);
				result = true;
			} catch (java.io.IOException e) {
				result = false;
			} finally {
				try {
					if (destChannel != null) {
						destChannel.close();
						destChannel = null;
					}

				} catch (java.io.IOException e) {
				}

				try {
					if (srcChannel != null) {
						srcChannel.close();
						srcChannel = null;
					}

				} catch (java.io.IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * Writes the binary data.
	 * 
	 * @param path absolute path
	 * @param fname File name
	 * @param data Binary data
	 * @return true/false
	 */
	public boolean writeBytes(String path, String fname, byte[] data) {
		HtLogger.logMethod();

		File file = new File(path, fname);

		BufferedOutputStream out = null;

		try {
			// An existing file is overwritten, not appended to.
			out = new BufferedOutputStream(new FileOutputStream(file));
			out.write(data);

		} catch (IOException e) {
			// Records the error.
			HtLogger.logError(e.toString());

			// An exception occurred.
			return false;

		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// Records the error.
				HtLogger.logError(e.toString());
			}
		}

		return true;
	}

	/**
	 * Writes the lines in Shift-JIS.
	 * 
	 * @param path absolute path
	 * @param fname File name
	 * @param lines Lines
	 * @return true/false
	 */
	public boolean writeLines(String path, String fname, String[] lines) {
		HtLogger.logMethod();

		File file = new File(path, fname);

		BufferedWriter out = null;

		try {
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "SJIS");
			out = new BufferedWriter(osw);

			for (String line : lines) {
				out.write(line);
				out.newLine();
			}
			// Closing here lets a flush failure reach the catch and return false. The second close
			// in finally has no further effect on an already closed writer.
			out.close();

		} catch (IOException e) {
			// Records the error.
			HtLogger.logError(e.toString());

			// An exception occurred.
			return false;

		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// Records the error.
				HtLogger.logError(e.toString());
			}
		}

		return true;
	}

	/**
	 * Reads arbitrary binaries.
	 * 
	 * @param path
	 *            absolute path
	 * @param name
	 *            File name
	 * @return Binary data
	 * @throws IOException
	 */
	public byte[] readBytes(String path, String name, boolean isAssets,
			Context context) throws IOException {
		return readBytesFrom(Toaster.joinPath(new String[] { path, name }), isAssets, context);
	}

	/**
	 * Reads the content of the specified file.
	 * 
	 * @param filePath
	 *            Full path of the file.
	 * @param isAssets
	 *            Whether to read from the assets.
	 * @param context
	 *            Context used to access the assets.
	 * @return Binary data
	 */
	public byte[] readBytesFrom(String filePath, boolean isAssets, Context context)
			throws IOException {

		HtLogger.logMethod();

		// Reads in byte increments.
		ArrayList<Byte> data = new ArrayList<Byte>();

		InputStream is = null;

		// With isAssets and a context, filePath is read as an asset-relative path. With isAssets
		// but a null context, it falls back to the file system.
		if (isAssets && context != null) {
			is = context.getResources().getAssets().open(filePath);

		} else {
			File file = new File(filePath);
			is = new FileInputStream(file);
		}

		BufferedInputStream bis = null;

		try {
			bis = new BufferedInputStream(is);

			int b;
			while ((b = bis.read()) != -1) {
				data.add((byte) b);
			}
		} finally {
			if (bis != null) {
				bis.close();
			}
		}

		// The whole file is first collected as boxed Bytes, then copied into a plain array.
		byte[] ret = new byte[data.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = data.get(i);
		}

		return ret;
	}

	/**
	 * Gets the name of the data folder according to the language code.
	 * @param langCode Language code.
	 * @return The folder name.
	 */
	public String dataFolderName(int langCode) {

		HtLogger.logMethod();

		String langName;
		switch (langCode) {

		// China
		case 2:
			langName = "data_zh";
			break;

		// Japan
		case 0:
			langName = "data";
			break;

		// English
		case 1:
		// Any unrecognized language code falls back to the English folder.
		default:
			langName = "data_en";
			break;
		}

		return langName;
	}

	/**
	 * Gets the secondary (external) storage folder.
	 * Supports the device that has the secondary storage.
	 * 
	 * @return folder
	 */
	public String findExternalStorage(Context context) {

		HtLogger.logMethod();

		ArrayList<String> folders = new ArrayList<String>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File[] fileList = context.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);

			String primaryFolder = Environment.getExternalStorageDirectory()
					.getPath();
			if (fileList != null) {
				for (File file : fileList) {
					if (file != null) {
						String path = file.getAbsolutePath();

						// This drops the app-specific directory on primary storage. The entries
						// kept are app-specific folders on other volumes, not volume roots.
						if (!path.contains(primaryFolder)) {
							folders.add(path);
						}
					}
				}
			}

		} else {
			
			// Opens /system/etc/vold.fstab.
			Scanner scan = null;

			try {
				File loc = new File("/system/etc/vold.fstab");
				FileInputStream device = new FileInputStream(loc);
				scan = new Scanner(device);

				String line;
				while (scan.hasNextLine()) {
					line = scan.nextLine();

					if (line.startsWith("dev_mount")
							|| line.startsWith("fuse_mount")) {
						String folder = line.replaceAll("\t", " ");

						String[] lineElements = folder.split(" +");

						// In a dev_mount or fuse_mount line, the third space-separated field is
						// taken as the mount point.
						String element = lineElements[2];

						if (!folders.contains(element)) {
							folders.add(element);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// Without vold.fstab, there is no secondary storage.
				return null;

			} finally {
				if (scan != null) {
					scan.close();
				}
			}

			// Excludes the primary storage when it is not removable.
			if (Build.VERSION.SDK_INT >= 9
					&& !Environment.isExternalStorageRemovable()) {
				folders.remove(Environment.getExternalStorageDirectory()
						.getPath());
			}

			// Tests each folder at a time.
			for (int i = 0; i < folders.size(); ++i) {
				// Determines the mount mode of the resulting path.
				if (!isMounted(folders.get(i))) {
					// Removes the folder, if unmounted.
					folders.remove(i);
					// Removing an element shifts the later ones left, so the index steps back to
					// avoid skipping one.
					i--;
				}
			}
		}

		// Only the first remaining folder is returned, or null if none is left.
		return (folders.size() > 0) ? folders.get(0) : null;
	}

	/**
	 * Lists the file names in the specified folder in the assets. Without an
	 * extension: Lists all data.
	 * 
	 * @param context
	 *            Android application environment.
	 * @param path
	 *            Folder in the assets
	 * @param extention
	 *            Extension. Null is specified to filter no extension.
	 * @return File names.
	 */
	public ArrayList<String> listAssets(Context context, String path, String extention) {

		HtLogger.logMethod();
		AssetManager assetManager = context.getResources().getAssets();

		ArrayList<String> files = new ArrayList<String>();

		try {
			String[] list = assetManager.list(path);

			for (String name : list) {
				if (extention == null) {
					files.add(name);

				} else if (getExtension(name).equals(extention)) {
					files.add(name);
				}
			}

		} catch (IOException e) {
			// Records the error.
			HtLogger.logError("I/O Exception" + e);
		}

		return files;
	}

	/**
	 * Lists the files and folders in the specified folder. Folders come first,
	 * then files, each sorted by name.
	 * 
	 * @param fileList
	 *            Resulting list.
	 * @param path
	 *            absolute path
	 * @param extention
	 *            Extension. Null is specified to filter no extension. Folders
	 *            are always listed.
	 * @return true/false
	 */
	public boolean listFiles(ArrayList<File> fileList, String path, String extention) {
		boolean result = false;

		if (fileList != null) {
			// Clears the contents.
			fileList.clear();

			File directory = new File(path);

			if (directory.exists() && directory.isDirectory()) {
				File[] files = directory.listFiles();
				if (files == null) {
					return false;
				}

				for (File file : files) {
					if (file.isDirectory() || extention == null
							|| getExtension(file.getName()).equals(extention)) {
						fileList.add(file);
					}
				}

				// Folders first, then by name.
				Collections.sort(fileList, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						// Directories sort before files; within each group, names sort in
						// ascending order.
						if (lhs.isDirectory() && rhs.isFile()) {
							return -1;
						}
						if (lhs.isFile() && rhs.isDirectory()) {
							return 1;
						}
						return lhs.getName().compareTo(rhs.getName());
					}
				});

				result = true;
			}
		}

		return result;
	}

	/**
	 * Lists the file names in the specified folder.
	 * 
	 * @param fileList
	 *            Resulting list.
	 * @param path
	 *            absolute path
	 * @param extention
	 *            Extension (example: "abc"). Null is specified to filter no
	 *            extension.
	 * @return true/false
	 */
	public boolean loadFileNames(ArrayList<String> fileList,
			String path, String extention) {

		if (fileList != null) {
			// Clears the contents.
			fileList.clear();

			return fillFileNames(fileList, path, extention);
		}

		return false;
	}

	/**
	 * Lists the file names in the specified folder.
	 * 
	 * @param path
	 *            absolute path
	 * @param extention
	 *            Extension (example: "abc"). Null is specified to filter no
	 *            extension.
	 * @return File names.
	 */
	public ArrayList<String> listFileNames(String path, String extention) {

		HtLogger.logMethod();

		ArrayList<String> fileList =  new ArrayList<String>();

		fillFileNames(fileList, path, extention);

		return fileList;
	}

	/**
	 * Fills the list of file names in the specified folder (to append existing,
	 * it is not behaved to initialize).
	 * 
	 * @param fileList
	 *            Resulting list.
	 * @param path
	 *            absolute path
	 * @param extention
	 *            Extension. Null is specified to filter no extension.
	 * @return true/false
	 */
	private boolean fillFileNames(ArrayList<String> fileList, String path, String extention) {
		boolean result = false;

		if (path != null) {
			File directory = new File(path);

			if (directory.exists()) {
				// This appends to whatever fileList already holds. The sort below reorders the
				// existing entries together with the new ones.
				String[] files = directory.list();

				if (files != null) {
					for (String fname : files) {
						if (extention == null) {
							fileList.add(fname);

						} else if (getExtension(fname).equals(extention)) {
							// Picks up the specified file.
							fileList.add(fname);
						}
					}

					// Sorts in descending order.
					Collections.sort(fileList, new Comparator<String>() {
						@Override
						public int compare(String lhs, String rhs) {
							// Descending order puts names from buildTimestampName that share a
							// base newest first.
							return rhs.compareTo(lhs);
						}
					});

					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Creates the directory. Creates all layers.
	 * 
	 * @param str
	 *            Absolute path.
	 * @return true if the directory already exists or has been created.
	 */
	public boolean ensureDir(String str) {
		HtLogger.logMethod();

		File dir = new File(str);

		// A regular file at this path also returns true.
		if (dir.exists()) {
			return true;
		}

		// makeDirs (may generate the directory for more than 1 layer).
		return dir.mkdirs();
	}

	/**
	 * Reads the lines in the file named as s1 (line break code is deleted).
	 *
	 * @param s1
	 *            Full path name.
	 * @return The result.
	 * @throws IOException
	 */
	public ArrayList<String> readLines(String s1) throws IOException {
		ArrayList<String> result = new ArrayList<String>();

		HtLogger.logMethod();
		File file = new File(s1);

		// A missing file yields an empty list instead of an exception. FileReader decodes with the
		// platform default charset, not the Shift-JIS used by writeLines.
		if (file.exists()) {
			// Loads the entire lines.
			BufferedReader br = null;

			try {
				FileReader fis = new FileReader(file);
				br = new BufferedReader(fis);

				String line;
				while ((line = br.readLine()) != null) {
					result.add(line);
				}
			} finally {
				// Both of success or fall will execute.
				if (br != null) {
					br.close();
				}
			}
		}

		return result;
	}

	/**
	 * Gets only the extension.
	 * 
	 * @param file
	 *            File name. Only the last period is valid for "na.me.txt".
	 * @return File extension ("" is returned in case it has no period).
	 */
	public String getExtension(String file) {

		HtLogger.logMethod();

		String ext = "";
		// For "na.me.txt" this gives "txt", for ".txt" it gives "txt", and for "name." it gives
		// "".
		int i = file.lastIndexOf(".");

		if (i != -1) {
			ext = file.substring(i + 1);
		}

		return ext;
	}

	/**
	 * Finds the file with the smallest last-modified time. Returns the file
	 * name without path. In case the time is the same, the file that comes
	 * later in the descending name list is returned.
	 * 
	 * @param path Base path.
	 * @param extention Extension.
	 * @return Found file name.
	 */
	public String findLatestFile(String path, String extention) {

		HtLogger.logMethod();

		// Stays "" when no listed file exists.
		String targetFile = "";
		long newestDate = 0;
		boolean getTime = false;

		ArrayList<String> fileList = listFileNames(path, extention);

		for (String fname : fileList) {
			File file = new File(path, fname);

			if (file.exists()) {
				// The first existing file seeds the minimum, so the <= test below selects it.
				if (!getTime) {
					// Acquires the registered time.
					newestDate = file.lastModified();
					getTime = true;

				}

				long lastModify = file.lastModified();

				// This keeps the smallest last-modified time. Because of <=, a tie goes to the
				// file that comes later in the descending list, i.e. the lexically smaller name.
				if (lastModify <= newestDate) {
					newestDate = lastModify;

					targetFile = fname;
				}
			}
		}

		return targetFile;
	}

}
