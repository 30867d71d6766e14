/*
 * Static helpers shared across the app: lenient number and date parsing that yields 0 or an empty
 * string instead of failing, HTML escaping with keyword highlighting, toasts and alert dialogs,
 * file housekeeping, zip extraction with progress callbacks, and intents for the browser, mail and
 * the dialer. Dates travel as yyyymmdd integers, which formatDate and parseDateToInt convert to
 * and from dashed text. splitTokens underlies split, parseQuery and the highlighting. The only
 * shared state is a toast cache keyed by activity, filled by showToast and emptied by cancelToast.
 */
package com.ObdeVex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Every member is static; the public constructor holds no state.
 */
public final class AppUtils
{
	public AppUtils()
	{
	}

	public static String nullToEmpty(String nullstring)
	{
		String result = "";
		
		if(nullstring != null)
			result = nullstring;
		
		return result;
	}
	
	/**
	 * Doubles each single quote so the text can sit inside a single-quoted SQL literal, e.g. it's
	 * becomes it''s.
	 */
	public static String escapeQuotes(String sql)
	{
		return sql.replace("'", "''");
	}
	
	/**
	 * Null, empty, non-numeric or out-of-int-range input all give 0, so a real 0 and a bad value
	 * look the same; parseIntOrZero behaves identically.
	 */
	public static int parseDecimal(String str)
	{
		int c = 0;
		try
		{
			c = Integer.parseInt(str, 10);
		}
		catch(Exception exc)
		{
		}
		return c;
	}
	
	public static int parseIntOrZero(String str)
	{
		int c = 0;
		try
		{
			c = Integer.parseInt(str, 10);
		}
		catch(Exception exc)
		{
		}
		return c;
	}
	
	/**
	 * Same lenient rule as parseDecimal for long values: any parse failure gives 0L.
	 */
	public static long parseLong(String str)
	{
		long c = 0L;
		try
		{
			c = Long.parseLong(str, 10);
		}
		catch(Exception exc)
		{
		}
		return c;
	}
	
	public static String formatDate(int date)
	{
		String sdate = "";
		int yy, mm, dd, remainder;
		// 0 stands for no date and yields an empty string.
		if(date == 0)
		{
		}
		else
		{
			// Splits a yyyymmdd integer by division, e.g. 123456 gives yy=12, mm=34, dd=56 and
			// "12-34-56"; 10203 gives "1-02-03" because month and day are zero-padded.
			yy = date / 10000;
			remainder = date % 10000;
			mm = remainder / 100;
			dd = remainder % 100;
			sdate = yy + "-";
			if(mm > 9)
				sdate += mm + "-";
			else
				sdate += "0" + mm + "-";
			if(dd > 9)
				sdate += dd;
			else
				sdate += "0" + dd;
		}
		return sdate;
	}
	
	/**
	 * Accepts "y-m-d" with any field widths or an undashed yyyymmdd string; null or empty gives 0,
	 * and each field is parsed leniently, so a bad field counts as 0.
	 */
	public static int parseDateToInt(String sdate)
	{
		int idate = 0;
		int poff = 0;
		int poff2 = 0;
		String s1, s2, s3;
		
		if(sdate == null)
			return 0;
		if(sdate.equals(""))
			return 0;
		
		poff = sdate.indexOf('-');
		if(poff > 0)
			poff2 = sdate.indexOf('-', poff + 1);
		
		// E.g. "12-3-4" gives 12*10000 + 3*100 + 4 = 120304.
		if(poff > 0 && poff2 > 0)
		{
			s1 = sdate.substring(0, poff);
			s2 = sdate.substring(poff + 1, poff2);
			s3 = sdate.substring(poff2 + 1);
		}
		else
		{
			// Without two dashes the first four characters are the year and the next two the
			// month, e.g. "12345678" gives 12345678.
			s1 = sdate.substring(0, 4);
			s2 = sdate.substring(4, 6);
			s3 = sdate.substring(6);
		}
		
		idate = parseDecimal(s1) * 10000
				+ parseDecimal(s2) * 100
				+ parseDecimal(s3);
		
		return idate;
	}
	
	/**
	 * The ampersand is replaced first so the entities added afterwards are not escaped a second
	 * time.
	 */
	private static String escapeHtml(String text)
	{
		String s = "";
		
		if(text == null)
			s = "";
		else
			s = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
		
		return s;
	}
	
	public static String decodeEscapes(String s)
	{
		String text = "";

		if (s == null)
		{
		} else
		{
			// %25 is replaced last so an encoded percent sign is not decoded twice: "%2523"
			// becomes "%23", not "#".
			text = s
				.replace("%0A", "\n")		// 10
				.replace("%0D", "\r")		// 13
				.replace("%23", "#")		// #
				.replace("%25", "%")		// %
				;
		}
		
		return text;
	}
	
	public static String normalizeSpaces(String value)
	{
		String text = "";
		
		// trim runs before the replacements and String.trim only strips characters up to U+0020,
		// so a full-width space at either end survives and becomes two ASCII spaces.
		if(value == null)
			;
		else
			text = value.trim()
		.replace("\uE7FD", "  ")	// 私用区字符替换为两个ASCII空格
		.replace("　", "  ")		// 全角空格替换为两个ASCII空格
		.replace("\r\n", "\n")		// 去多余的\r
		;
		
		return text;
	}
	
	public static Spanned buildHighlightedHtml(
			String text, String keywords, String splitters)
	{
		String s, key;
		ArrayList arrKeys;
		
		// Text is escaped and newlines turned into <br> before any markup is added, so only the
		// inserted font tags act as HTML.
		s = escapeHtml(text).replace("\n", "<br>");
		
		// Null or empty splitters make the whole keywords string one key; null or empty keys are
		// skipped below.
		if(splitters == null || splitters.equals(""))
		{
			arrKeys = new ArrayList();
			arrKeys.add(keywords);
		}
		else
			arrKeys = split(keywords, splitters);
		
		arrKeys = removeDuplicates(arrKeys);
		
		for(int i = 0; i < arrKeys.size(); i++)
		{
			key = (String)arrKeys.get(i);
			if(key == null || key.equals("")) continue;
			// Keys are escaped the same way as the text so that they match it, e.g. a key
			// containing & matches the &amp; now in the text.
			key = escapeHtml(key);
			// Replaces every case-sensitive occurrence.
			s = s.replace(key, "<font color=red>" + key + "</font>");
		}
		
		return Html.fromHtml(s);
	}
	
	public static String getAppPackage()
	{
		String pack = "";
		// Falls back to "com.ObdeVex" when no Package is available.
		pack = safePackageName(MainActivity.class.getPackage());
		return pack;
	}
	
	/**
	 * Class.getPackage may return null; the resulting NullPointerException is caught and the
	 * default name is kept.
	 */
	private static String safePackageName(Package pack)
	{
		String packName = "com.ObdeVex";
		try
		{
			packName = pack.getName();
		}
		catch(Exception exc)
		{
		}
		return packName;
	}
	
	/**
	 * Created on first use and keyed by the Activity given to showToast; an entry, and so its
	 * activity, stays referenced until cancelToast is called with the same object.
	 */
	private static HashMap toastCache = null;
	
	/**
	 * Keeps one Toast per activity and on later calls only swaps its text before showing it again.
	 */
	public static void showToast(Activity activity, String text)
	{
		Toast toast;
		
		if(toastCache == null)
			toastCache = new HashMap();
		
		toast = (Toast)toastCache.get(activity);
		if(toast == null)
		{
			toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
			toastCache.put(activity, toast);
		}
		else
		{
			toast.setText(text);
		}
		
		toast.show();
	}
	
	public static void cancelToast(Context context)
	{
		Toast toast;
		if(toastCache != null)
		{
			toast = (Toast)toastCache.remove(context);
			if(toast != null)
				toast.cancel();
		}
	}
	
	/**
	 * A null positiveText or negativeText leaves that button out; the positive button gets a
	 * FinishActivityListener built for activity, the negative one a CancelClickListener.
	 */
	public static void showAlert(Activity activity,
		String caption, String message, String positiveText, String negativeText)
	{
		DialogInterface.OnClickListener positClickListener = null;
		DialogInterface.OnClickListener negatClickListener = null;
		
		if(positiveText != null)
			positClickListener = new FinishActivityListener(activity);
		if(negativeText != null)
			negatClickListener = new CancelClickListener();
		
		AlertDialog dlg = createDialog(activity, caption, message,
			positiveText, positClickListener, negativeText, negatClickListener);
		dlg.show();
	}
	
	public static void showConfirm(Context context, String caption, String message,
		String positiveText)
	{
		DialogInterface.OnClickListener positClickListener = null;
		
		positClickListener = new DismissListener();
		
		AlertDialog dlg = createDialog(context, caption, message,
			positiveText, positClickListener, null, null);
		dlg.show();
	}

	/**
	 * The dialog is not cancelable, so only its buttons close it; an empty or null caption gives
	 * no title, and a button with text but a null listener is still added.
	 */
	public static AlertDialog createDialog(Context context,
		String caption, String message,
		String positiveText, DialogInterface.OnClickListener positClickListener,
		String negativeText, DialogInterface.OnClickListener negatClickListener
		)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if(caption != null && (!caption.equals("")))
			builder.setTitle(caption);
		builder.setMessage(message);
		builder.setCancelable(false);
		if(positiveText != null)
			builder.setPositiveButton(positiveText, positClickListener);
		if(negativeText != null)
			builder.setNegativeButton(negativeText, negatClickListener);
		return builder.create();
	}
	
	public static void logException(Exception exc, boolean debug)
	{
		try
		{
			// Logs only when debug is set and the manager instance exists; a failure while logging
			// is printed, never thrown.
			if(debug && ObdeVexManager.instance != null)
				ObdeVexManager.instance.log("Exception:" + exc);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void hideKeyboard(Activity dlg)
	{
		try
		{
			InputMethodManager imm;
			imm = (InputMethodManager)dlg.getSystemService(
				Activity.INPUT_METHOD_SERVICE);
			// Needs the window's focused view for its token; with no focus nothing is hidden.
			View v = dlg.getWindow().getCurrentFocus();
			if(v != null)
			{
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}
	
	public static boolean fileExists(String path)
	{
		return new File(path).exists();
	}
	
	/**
	 * disposition 0 gives "yyyy-mm-dd hh:mm:ss", 1 the date only, 2 the time only, any other value
	 * an empty string; a null calendar gives null.
	 */
	public static String formatCalendar(Calendar cal, int disposition)
	{
		String text = null;
		
		if(cal == null)
			return null;
		
		if(disposition == 0 || disposition == 1)
		{
			text = "";
			text += cal.get(Calendar.YEAR);
			text += "-";
			// Calendar.MONTH counts from 0, so subtracting JANUARY and adding 1 gives 1 to 12.
			text += padTwoDigits(cal.get(Calendar.MONTH) - Calendar.JANUARY + 1);
			text += "-";
			text += padTwoDigits(cal.get(Calendar.DAY_OF_MONTH));
		}
		else
			text = "";
		
		if(disposition == 0 || disposition == 2)
		{
			if(!text.equals(""))
				text += " ";
			text += padTwoDigits(cal.get(Calendar.HOUR_OF_DAY));
			text += ":";
			text += padTwoDigits(cal.get(Calendar.MINUTE));
			text += ":";
			text += padTwoDigits(cal.get(Calendar.SECOND));
		}
		
		return text;
	}
	
	private static String padTwoDigits(int digit)
	{
		String digits;
		digits = "00" + digit;
		// Keeps the last two characters of "00" plus the number: 7 gives "07", 123 gives "23".
		return digits.substring(digits.length() - 2);
	}

	/**
	 * Returns false both for a missing file and for a failed delete.
	 */
	public static boolean deleteFile(String path)
	{
		File file = new File(path);
		if(file.exists())
			return file.delete();
		else
			return false;
	}
	
	public static void clearDirectory(String path)
	{
		try
		{
			File dir = new File(path);
			File entry;
			String[] names;
			// list is null when path is not a listable directory.
			names = dir.list();
			if(names == null)
				return;
			for(int i = 0; i < names.length; i++)
			{
				entry = new File(joinPath(path, names[i]));
				// Only direct entries are deleted; a subdirectory that still holds files stays,
				// because File.delete does not remove non-empty directories.
				if(entry.exists())
					entry.delete();
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}
	
	/**
	 * Overwrites the first 15 bytes of an existing file with one of two fixed headers; "rw" mode
	 * does not truncate, so the rest of the file is kept.
	 */
	public static void writeFileHeader(String filePath, boolean pkFormat)
	{
		final byte[] pkHeader =
		{
			'P', 'K', ' ', ' '
			,' ', ' ', ' ', ' '
			,' ', ' ', ' ', ' '
			,' ', ' ', ' '
		};
		final byte[] sqFormatHeader =
		{
			'S', 'Q', 'L', 'i'
			, 't', 'e'
			, ' ', 'f'
			, 'o', 'r'
			, 'm', 'a'
			, 't', ' '
			, '3'
		};
		RandomAccessFile dataFile;
		
		try
		{
			File file = new File(filePath);
			// Returning here keeps "rw" mode from creating a missing file.
			if(!file.exists()) return;
		}
		catch(Exception exc)
		{
		}
		
		try
		{
			dataFile = new RandomAccessFile(filePath, "rw");
			dataFile.seek(0);
			if(pkFormat)
				dataFile.write(pkHeader);
			else
				dataFile.write(sqFormatHeader);
			dataFile.close();
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}
	
	/**
	 * Adds a separator only when path1 lacks one: ("a", "b") and ("a/", "b") both give "a/b"; null
	 * path1 counts as empty.
	 */
	public static String joinPath(String path1, String path2)
	{
		String path;
		path = path1;
		if(path == null)
			path = "";
		if(!path.endsWith(File.separator))
			path += File.separator;
		path += path2;
		return path;
	}
	
	public static void openUrl(Activity context, String url)
	{
		try
		{
			String pageUrl = url;
			// "p" becomes "p?" and "p?x=1" becomes "p?x=1&" before the app's query parameters are
			// appended.
			if(pageUrl.indexOf('?') > 0)
			{
				if(!(pageUrl.endsWith("&") || pageUrl.endsWith("?")))
					pageUrl += "&";
			}
			else
				pageUrl += "?";
			
			// The application object must be a MainApp; otherwise the cast fails, the exception is
			// printed and nothing opens.
			MainApp app = (MainApp)context.getApplicationContext();
			pageUrl += app.getAppState().buildQueryParams();
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(pageUrl));
			context.startActivity(intent);
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}
	
	public static void sendEmail(Activity context, String email)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type limits the chooser to mail apps; subject and body start
			// empty.
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL
				, new String[]{email});
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			intent.putExtra(Intent.EXTRA_TEXT, "");
			context.startActivity(Intent.createChooser(intent, "请选择邮件程序"));
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}
	
	public static void dialPhone(Activity context, String phone)
	{
		try
		{
			String numberUri = "tel:" + phone;
			// ACTION_DIAL only fills the dialer with the number; the user still places the call.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse(numberUri));
			context.startActivity(intent);
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}
	
	/**
	 * Extracts every entry into targetDir and returns true when the archive is read to its end; a
	 * declining listener or any exception returns false, and files written before that stay on
	 * disk.
	 */
	public static boolean unzip(String zipFileName, String targetDir,
		ProgressListener listener)
	{
		ZipInputStream zipInput = null;
		FileOutputStream outStream = null;
		try
		{
			// The listener is asked once before the archive is opened, so a decline here touches
			// no files.
			if(listener == null || listener.shouldContinue())
			{
				;
			}
			else
				return false;
			
			zipInput = new ZipInputStream(
				new FileInputStream(zipFileName));
			ZipEntry ze = null;
			while((ze = zipInput.getNextEntry()) != null)
			{
				String entryName = ze.getName();
				if(ze.isDirectory())
				{
					// Directory entry names end with "/", which is dropped here: "docs/" becomes
					// "docs".
					entryName = entryName.substring(0, entryName.length() - 1);
					File outDir = new File(joinPath(targetDir, entryName));
					if(isInsideDir(targetDir, outDir))
						outDir.mkdirs();

					continue;
				}
				File outFile = new File(joinPath(targetDir, entryName));
				// Entries whose path resolves outside targetDir, such as "../a.txt", are skipped
				// without an error.
				if(!isInsideDir(targetDir, outFile))
					continue;
				// An archive need not hold an entry for each folder, so the parent folders are made
				// here.
				outFile.getParentFile().mkdirs();
				outFile.createNewFile();
				outStream = new FileOutputStream(outFile);
				
				byte[] buffer = new byte[4096];
				int readSize = 0;
				int totalRead = 0;
				// getSize is -1 when the size is not stored in advance; the fallback then supplies
				// the total given to the listener.
				int maxBuffer = (int)ze.getSize();
				if(maxBuffer <= 0)
					maxBuffer = zipInput.available();
				if(listener != null)
				{
					// A false answer stops extraction at once, both here and per chunk below.
					if(!listener.onProgressUpdate(maxBuffer, 0))
						return false;
				}
				while((readSize = zipInput.read(buffer)) != -1)
				{
					totalRead += readSize;
					if(listener != null)
					{
						if(!listener.onProgressUpdate(maxBuffer, totalRead))
							return false;
					}
					
					outStream.write(buffer, 0 ,readSize);
					outStream.flush();
				}
				outStream.close();
			} // while 循环读ZipEntry
			zipInput.close();
			return true;
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			return false;
		}
		finally
		{
			// Also closes what a decline or an error left open; closing twice does no harm.
			try
			{
				if(outStream != null)
					outStream.close();
				if(zipInput != null)
					zipInput.close();
			}
			catch(IOException exc)
			{
			}
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links; base is given a trailing separator so
	 * "/data/out2" does not count as inside "/data/out", and the base directory itself does not
	 * count either.
	 */
	private static boolean isInsideDir(String baseDir, File file) throws IOException
	{
		String base = new File(joinPath(baseDir, "")).getCanonicalPath();
		if(!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	public static ArrayList split(String text, String splitters)
	{
		// Empty tokens between adjacent splitters are kept.
		return splitTokens(text, splitters, true);
	}
	
	public static HashMap parseQuery(String query)
	{
		HashMap args = new HashMap();
		String name, value;
		int eq;
		ArrayList tokens;
		
		// A null query makes splitTokens return null.
		tokens = splitTokens(query, "&", true);
		int size = tokens.size();
		
		for(int i = 0; i < size; i++)
		{
			String token = (String)tokens.get(i);
			eq = token.indexOf('=');
			// Only an '=' after the first character splits a name from its value; "flag" or "=x"
			// becomes a key with value "". A repeated name keeps its last value.
			if(eq > 0)
			{
				name = token.substring(0, eq);
				value = token.substring(eq + 1);
				value = URLDecoder.decode(value);
				name = URLDecoder.decode(name);
				args.put(name, value);
			}
			else
			{
				token = URLDecoder.decode(token);
				args.put(token, "");
			}
		}
		
		return args;
	}
	
	/**
	 * Works in place, scanning from the end and removing an item when an equal one sits earlier,
	 * so first occurrences survive: ["a","b","a"] becomes ["a","b"].
	 */
	private static ArrayList removeDuplicates(ArrayList list)
	{
		int i, j;
		String itemI, itemJ;
		
		if(list == null)
			return list;
		
		for(i = list.size() - 1; i > 0; i--)
		{
			itemI = (String)list.get(i);
			for(j = i - 1; j >= 0; j--)
			{
				itemJ = (String)list.get(j);
				if(itemI.equals(itemJ))
				{
					list.remove(i);
					break;
				}
			}
		}
		
		return list;
	}
	
	// keepEmpty为true时保留相邻分隔符之间的空串
	public static ArrayList splitTokens(String text, String splitters, boolean keepEmpty)
	{
		// Each character of splitters is a separate delimiter; null text or splitters returns
		// null, and empty text returns one empty token.
		int i, j, len;
		int currentBase;
		String token;
		ArrayList list;
		char[] splitArr;

		if(text == null || splitters == null)
			return null;
		splitArr = splitters.toCharArray();

		list = new ArrayList();
		
		len = text.length();
		int spLen = splitArr.length;
		currentBase = 0;
		// E.g. "a,,b" with "," gives "a", then "" (kept only when keepEmpty is true), then "b"
		// from the final step.
		for(i = 0; i < len; i++)
		{
			for(j = 0; j < spLen; j++)
			{
				if(text.charAt(i) == splitArr[j])
				{
					if(i >= currentBase)
					{
						token = "";
						if(i > currentBase)
							token = text.substring(currentBase, i);
						if(keepEmpty || token.length() > 0)
							list.add(token);
					}
					currentBase = i + 1;
					break;
				}
			}
		}
		
		// The text after the last splitter is always added, even when empty and keepEmpty is
		// false: "a," gives "a" and "".
		if(currentBase <= len)
			list.add(text.substring(currentBase));
		
		return list;
	}
}
