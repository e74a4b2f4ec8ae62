package ru.zenmevan.vk.mainuti;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.zenmevan.angiocode.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide state and the small helpers that the whole application shares: printf-style
 * formatting, resource texts with the internal environment filled in, little-endian byte access,
 * date texts, the log file, message boxes and toasts.
 */
@SuppressLint("StaticFieldLeak")
@SuppressWarnings("unused")
public class MainUti
{
//===================================================================================================================================
// Состояние приложения
//===================================================================================================================================

	public static Context				AppContext;

	/** The resumed (or last started) activity; BaseActivity keeps it current. */
	public static BaseActivity			TopActivity;

	public static String				PackageName;

	public static String				ShortAppName;

	public static AppSettings			ApplicationSettings;

	/** BuildConfig class of the application, read by GetBuildConfigValue. */
	public static Class<?>				AppBuildConfigClass;

	/** Language of the interface; AppSettings.SetLanguage keeps it current. */
	public static boolean				IsRussian;

	public static boolean				Debug;

	public static boolean				DiagnosticMode;

	public static boolean				FuncDiagnosticMode;

	public static PBoolOption			__FuncDiagnosticMode;

	public static final TimeZone		UTCTimeZone = TimeZone.getTimeZone("UTC");

//===================================================================================================================================
// Журнал
//===================================================================================================================================

	public static File					LogFilesRoot;

	public static File					DataFilesRoot;

	public static File					LogFileName;

	/** The open log file; null while there is none, and then only logcat gets the text. */
	public static FileWriter			log_file;

	/** Flushes the log file after every write, so that a crash or a bug report loses nothing. */
	public static boolean				FlushLogFile;

	/**
	 * Time stamp at the start of the lines of the next log call. Cleared for one call, it is set
	 * again once that call is written. GlobalTimeToLog turns the stamps off for good.
	 */
	public static volatile boolean		TimeToLog = true;

	public static volatile boolean		GlobalTimeToLog = true;

	/** Written at the start of every log line, after the time stamp. */
	public static String				LogLinePrefix = "";

	static boolean						LogAtLineStart = true;

//===================================================================================================================================
// Хранилища объектов по потокам
//===================================================================================================================================

	public static final StringBuilderObjectStore	StringBuilderStore = new StringBuilderObjectStore();

	public static final ThreadObjectStore<Rect>		RectStore = new ThreadObjectStore<>(Rect::new);

	public static final ThreadObjectStore<Point>	PointStore = new ThreadObjectStore<>(Point::new);

	/** Calendars in the device time zone. The objects are reused and keep their last value. */
	public static final ThreadObjectStore<Calendar>	CalendarStore = new ThreadObjectStore<>(Calendar::getInstance);

	public static final ThreadObjectStore<Calendar>	CalendarStoreUTC = new ThreadObjectStore<>(() -> Calendar.getInstance(UTCTimeZone));

	public static final SoundPlayer		SPlayer = new SoundPlayer();

	/** Internal environment: "</Name/>" placeholders and their "EN|RU" values. */
	public static final PIntEnvironment	IntEnvironment = new PIntEnvironment();

//===================================================================================================================================
// Форматирование
//===================================================================================================================================

	static final Pattern FormatSpec = Pattern.compile("%(\\d+\\$|<)?([-#+ 0,(]*)(\\d+)?(\\.\\d+)?([tT][a-zA-Z]|[a-zA-Z%])");

	/**
	 * printf-style formatting (Locale.US). Besides Java's conversions it takes C's %u (unsigned), and
	 * an integer given for %f/%e/%g or a real given for %d/%x/%X/%o/%c is converted as C would.
	 * Without arguments the text is returned as it is, only "%%" becoming "%", so ready text that
	 * holds a '%' may pass through again. A format that does not fit its arguments is returned
	 * unformatted.
	 */
	public static String fsstr(String fmt, Object... args)
	{
		if (fmt == null)
			return "";
		if (args == null || args.length == 0)
			return fmt.replace("%%", "%");

		Object[] a = args.clone();
		StringBuilder f = new StringBuilder(fmt.length() + 8);
		Matcher m = FormatSpec.matcher(fmt);
		int pos = 0, next = 0, last = -1;
		while (m.find())
		{
			f.append(fmt, pos, m.start());
			pos = m.end();
			String conv = m.group(5);
			char c = conv.charAt(0);
			if (c == '%' || c == 'n')
			{
				f.append(m.group());
				continue;
			}

			String index = m.group(1);
			int idx;
			if (index == null)
				idx = next++;
			else if (index.equals("<"))
				idx = last;
			else
				idx = Integer.parseInt(index.substring(0, index.length() - 1)) - 1;
			last = idx;

			if (c == 'u')
			{
				conv = "d";
				if (idx >= 0 && idx < a.length)
					a[idx] = ToUnsigned(a[idx]);
			}
			else if (idx >= 0 && idx < a.length && conv.length() == 1)
			{
				Object v = a[idx];
				if ("dxXoc".indexOf(c) != -1 && (v instanceof Double || v instanceof Float))
					a[idx] = (c == 'c') ? (Object)(int)((Number)v).doubleValue() : (Object)(long)((Number)v).doubleValue();
				else if ("feEgGaA".indexOf(c) != -1 && (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte))
					a[idx] = ((Number)v).doubleValue();
			}

			f.append('%');
			if (index != null)
				f.append(index);
			if (m.group(2) != null)
				f.append(m.group(2));
			if (m.group(3) != null)
				f.append(m.group(3));
			if (m.group(4) != null)
				f.append(m.group(4));
			f.append(conv);
		}
		f.append(fmt, pos, fmt.length());

		try
		{
			return String.format(Locale.US, f.toString(), a);
		}
		catch (IllegalFormatException e)
		{
			return fmt;
		}
	}

	static Object ToUnsigned(Object v)
	{
		if (v instanceof Integer)
			return Integer.toUnsignedLong((Integer)v);
		if (v instanceof Short)
			return ((Short)v) & 0xffff;
		if (v instanceof Byte)
			return ((Byte)v) & 0xff;
		if (v instanceof Long)
			return new BigInteger(Long.toUnsignedString((Long)v));
		return v;
	}

	/** Formats the string resource ResId, with the internal environment filled in. */
	public static String fsstr(int ResId, Object... args)
	{
		return Rstring(ResId, args);
	}

	/** Appends the formatted text to sb and returns sb. */
	public static StringBuilder sprintfcat(StringBuilder sb, String fmt, Object... args)
	{
		return sb.append(fsstr(fmt, args));
	}

	/** Writes the formatted text to the stream in UTF-8. */
	public static void fprintf(OutputStream fp, String fmt, Object... args) throws IOException
	{
		fp.write(fsstr(fmt, args).getBytes(StandardCharsets.UTF_8));
	}

	public static String PrintDouble(String template, double value)
	{
		return fsstr(template, value);
	}

	/** Decimal value with its binary form: 5 gives "5 (101b)". */
	public static String IntToDecBin(long value)
	{
		return fsstr("%d (%sb)", value, Long.toBinaryString(value));
	}

	/** Values below 10 in decimal, larger ones as 0x hex: 9 gives "9", 255 "0xFF", -16 "-0x10". */
	public static String ASmartHex(long value)
	{
		if (value < 0)
			return "-".concat(ASmartHex(-value));
		if (value < 10)
			return Long.toString(value);
		return "0x".concat(Long.toHexString(value).toUpperCase(Locale.US));
	}

	/** Hex digits of Length bytes from Offset, pairs joined by Separator. */
	public static String BytesToHexString(byte[] Data, int Offset, int Length, boolean LowerCase, String Separator)
	{
		StringBuilder sb = new StringBuilder();
		String f = LowerCase ? "%02x" : "%02X";
		for (int i = 0; i < Length; i++)
		{
			if (i != 0 && Separator != null)
				sb.append(Separator);
			sb.append(String.format(Locale.US, f, Data[Offset + i] & 0xff));
		}
		return sb.toString();
	}

	/** Reads pairs of hex digits in either case; any other character between them is skipped. */
	public static byte[] HexStringToBytes(String s)
	{
		byte[] out = new byte[s.length() / 2];
		int n = 0, hi = -1;
		for (int i = 0; i < s.length(); i++)
		{
			int d = Character.digit(s.charAt(i), 16);
			if (d == -1)
				continue;
			if (hi == -1)
				hi = d;
			else
			{
				out[n++] = (byte)((hi << 4) | d);
				hi = -1;
			}
		}
		return n == out.length ? out : Arrays.copyOf(out, n);
	}

	/** "%02X" bytes separated by spaces; the range is cut to the array. */
	public static String PrintByteArray(byte[] Data, int Offset, int Length)
	{
		if (Data == null)
			return "(null)";
		int end = Math.min(Data.length, Offset + Math.max(Length, 0));
		return Offset >= end ? "" : BytesToHexString(Data, Offset, end - Offset, false, " ");
	}

	/** A byte count (read as unsigned) in B, KB, MB or GB. */
	public static String SizeToString(int Size)
	{
		long s = Size & 0xffffffffL;
		if (s < 1024)
			return fsstr("%d B", s);
		if (s < 1024 * 1024)
			return fsstr("%.1f KB", s / 1024.0);
		if (s < 1024 * 1024 * 1024)
			return fsstr("%.1f MB", s / (1024.0 * 1024));
		return fsstr("%.2f GB", s / (1024.0 * 1024 * 1024));
	}

	/** Splits at any of the characters of Delimiters, leaving out empty tokens. */
	public static String[] StringTokens(String s, String Delimiters)
	{
		return StringTokens(s, Delimiters, 1);
	}

	/**
	 * Splits at any of the characters of Delimiters. Flag 1 leaves out empty tokens; without it
	 * they are kept, so "a\t" gives "a" and "".
	 */
	public static String[] StringTokens(String s, String Delimiters, int Flags)
	{
		ArrayList<String> list = new ArrayList<>();
		if (s == null)
			return new String[0];
		int start = 0;
		for (int i = 0; i <= s.length(); i++)
		{
			if (i == s.length() || Delimiters.indexOf(s.charAt(i)) != -1)
			{
				if ((Flags & 1) == 0 || i > start)
					list.add(s.substring(start, i));
				start = i + 1;
			}
		}
		return list.toArray(new String[0]);
	}

	/** Index of the first element equal to s, or -1. */
	public static int FindString(String[] Strings, String s)
	{
		if (Strings != null)
			for (int i = 0; i < Strings.length; i++)
				if (Strings[i] != null && Strings[i].equals(s))
					return i;
		return -1;
	}

	/** String comparison with null taken as the empty string. */
	public static int strcmp(String s1, String s2)
	{
		return (s1 == null ? "" : s1).compareTo(s2 == null ? "" : s2);
	}

	public static byte[] MD5(byte[] Data)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(Data);
		}
		catch (Exception e)
		{
			LogError(e, "MD5 is not available");
			return null;
		}
	}

	public static short LOWORD(int Value)
	{
		return (short)Value;
	}

	/** Integer division rounded to the nearest integer: 7 / 2 gives 4. */
	public static int DivideInts(int a, int b)
	{
		return (int)Math.round((double)a / b);
	}

	/**
	 * Integer in decimal or, with a 0x prefix, in hex, with an optional sign and spaces around.
	 * Anything else throws NumberFormatException.
	 */
	public static long GetValEx(String s)
	{
		String t = s.trim();
		boolean negative = false;
		if (t.startsWith("-") || t.startsWith("+"))
		{
			negative = t.charAt(0) == '-';
			t = t.substring(1);
		}
		long v;
		if (t.startsWith("0x") || t.startsWith("0X"))
			v = Long.parseUnsignedLong(t.substring(2), 16);
		else
		{
			if (t.isEmpty() || !Character.isDigit(t.charAt(0)))
				throw new NumberFormatException(fsstr("Not an integer: \"%s\"", s));
			v = Long.parseLong(t);
		}
		return negative ? -v : v;
	}

	/** A real number with '.' or ',' as the decimal mark; anything else throws. */
	public static double GetValExDouble(String s)
	{
		return Double.parseDouble(s.trim().replace(',', '.'));
	}

//===================================================================================================================================
// Байты (little-endian)
//===================================================================================================================================

	public static int ExtractUint32(byte[] b, int Offset)
	{
		return (b[Offset] & 0xff) | (b[Offset + 1] & 0xff) << 8 | (b[Offset + 2] & 0xff) << 16 | (b[Offset + 3] & 0xff) << 24;
	}

	public static int ExtractUint16(byte[] b, int Offset)
	{
		return (b[Offset] & 0xff) | (b[Offset + 1] & 0xff) << 8;
	}

	public static void StoreInt(int Value, byte[] b, int Offset)
	{
		b[Offset] = (byte)Value;
		b[Offset + 1] = (byte)(Value >>> 8);
		b[Offset + 2] = (byte)(Value >>> 16);
		b[Offset + 3] = (byte)(Value >>> 24);
	}

	public static void StoreShort(short Value, byte[] b, int Offset)
	{
		b[Offset] = (byte)Value;
		b[Offset + 1] = (byte)(Value >>> 8);
	}

	/** True when Size bytes from Offset fit in the array. */
	public static boolean StoreCheck(byte[] b, int Offset, int Size)
	{
		return b != null && Offset >= 0 && Size >= 0 && Offset + Size <= b.length;
	}

//===================================================================================================================================
// Время
//===================================================================================================================================

	/**
	 * Flags: 1 date, 4 time (hours and minutes), 2 seconds, 8 milliseconds (seconds included);
	 * 0x80 the sortable form yyyy-MM-dd HH:mm:ss that the web server and the INI files read back;
	 * otherwise 0x400 the month as a word; 0x100 Russian; 0x8000 the device time zone instead of
	 * UTC.
	 */
	public static String TimeToString(long Millis, int Flags)
	{
		boolean russian = (Flags & 0x100) != 0;
		StringBuilder p = new StringBuilder();
		if ((Flags & 1) != 0)
		{
			if ((Flags & 0x80) != 0)
				p.append("yyyy-MM-dd");
			else if ((Flags & 0x400) != 0)
				p.append(russian ? "d MMMM yyyy" : "MMMM d, yyyy");
			else
				p.append(russian ? "dd.MM.yyyy" : "MM/dd/yyyy");
		}
		if ((Flags & 4) != 0)
		{
			if (p.length() != 0)
				p.append(' ');
			p.append("HH:mm");
			if ((Flags & (2 | 8)) != 0)
				p.append(":ss");
			if ((Flags & 8) != 0)
				p.append(".SSS");
		}
		SimpleDateFormat sdf = new SimpleDateFormat(p.toString(), russian ? new Locale("ru") : Locale.US);
		sdf.setTimeZone((Flags & 0x8000) != 0 ? TimeZone.getDefault() : UTCTimeZone);
		return sdf.format(new Date(Millis));
	}

	/** PTime's flags in the device time zone. */
	public static String TimeToString(long Millis)
	{
		return TimeToString(Millis, PTime.ToStringFlags | 0x8000);
	}

	/** The current time in the device time zone. */
	public static String TimeNowToString(int Flags)
	{
		return TimeToString(System.currentTimeMillis(), Flags | 0x8000);
	}

	/** Date and time to the second in the sortable form, in the device time zone or in UTC. */
	public static int GetTimeToStringFlags(boolean Local)
	{
		return 0x80 | 1 | 2 | 4 | (Local ? 0x8000 : 0);
	}

	/** UTC "yyyy-MM-dd", or "yyyy-MM-dd HH:mm:ss": the form the web server stores. */
	public static String MillisToDateString(long Millis, boolean DateOnly)
	{
		return TimeToString(Millis, DateOnly ? 0x81 : 0x87);
	}

	/** The current time cut to the whole second, so that it survives the second-precision texts. */
	public static long GetRoundedTimeInMillis()
	{
		return System.currentTimeMillis() / 1000 * 1000;
	}

//===================================================================================================================================
// Ресурсы и внутреннее окружение
//===================================================================================================================================

	/** The activity on top, else the application context. */
	public static Context GetContext()
	{
		return TopActivity != null ? TopActivity : AppContext;
	}

	/** Sets or adds a variable of the internal environment. */
	public static void SetIntEnvVar(String Name, String Value)
	{
		PIntEnvVar v = IntEnvironment.GetVarPtr(Name);
		if (v == null)
			IntEnvironment.add(new PIntEnvVar(Name, Value));
		else
			v.MLValue = Value;
	}

	/** The part of an "EN|RU" text for the current language (the first one if there is no other). */
	static String MLString(String s)
	{
		int p = s.indexOf('|');
		if (p == -1)
			return s;
		return IsRussian ? s.substring(p + 1) : s.substring(0, p);
	}

	/** Replaces the environment's placeholders with their values for the current language. */
	static String FillIntEnvVars(String s)
	{
		for (PIntEnvVar v : IntEnvironment)
			if (s.contains(v.Name))
				s = s.replace(v.Name, v.MLValue != null ? MLString(v.MLValue) : "");
		return s;
	}

	/**
	 * The string resource with the environment filled in, formatted when arguments are given. An id
	 * of 0 or less, or one that does not exist, gives null.
	 */
	public static String Rstring(int ResId, Object... args)
	{
		Context c = GetContext();
		if (ResId <= 0 || c == null)
			return null;
		String s;
		try
		{
			s = c.getString(ResId);
		}
		catch (Resources.NotFoundException e)
		{
			LogError(e, "Rstring(0x%08X): no such string", ResId);
			return null;
		}
		s = FillIntEnvVars(s);
		return args.length == 0 ? s : fsstr(s, args);
	}

	/** A text that may be an "EN|RU" pair and may hold placeholders, for the current language. */
	public static String Rstring(String s)
	{
		return s == null ? null : FillIntEnvVars(MLString(s));
	}

	/** As Rstring, but never null. */
	public static String SRstring(int ResId)
	{
		String s = Rstring(ResId);
		return s != null ? s : "";
	}

	public static String GetString(int ResId)
	{
		return Rstring(ResId);
	}

	/** Resource entry name of an id, or its hex value. */
	public static String GetIdName(int Id)
	{
		Context c = GetContext();
		if (c != null)
			try
			{
				return c.getResources().getResourceEntryName(Id);
			}
			catch (Resources.NotFoundException ignored)
			{
			}
		return fsstr("0x%08X", Id);
	}

	public static int GetColor(int ResId)
	{
		return ContextCompat.getColor(GetContext(), ResId);
	}

	/** Formatted text in the colour Color (ARGB). */
	public static ColorString ColorString(int Color, String fmt, Object... args)
	{
		return new ColorString().AppendV(Color, fmt, args);
	}

	/** Formatted text in the colour resource ColorResId; 0 or less leaves it uncoloured. */
	public static ColorString ColorStringCid(int ColorResId, String fmt, Object... args)
	{
		return new ColorString().Append(ColorResId, fmt, args);
	}

	/** RRGGBB of a colour, for HTML. */
	public static String Color2Html(int Color)
	{
		return String.format(Locale.US, "%06X", Color & 0xffffff);
	}

	/** The context in the application's language (AppSettings.AppLanguage). */
	public static Context LocalizeContext(Context context)
	{
		if (context == null || ApplicationSettings == null)
			return context;
		String lang = AppSettings.AppLanguage.get();
		Configuration conf = context.getResources().getConfiguration();
		if (lang == null || lang.isEmpty() || ConfigurationCompat.getLocales(conf).get(0).getLanguage().equals(lang))
			return context;
		Configuration lconf = new Configuration(conf);
		lconf.setLocale(new Locale(lang));
		return context.createConfigurationContext(lconf);
	}

	public static boolean IsLanguageSupportedByDevice(String Language)
	{
		for (Locale l : Locale.getAvailableLocales())
			if (l.getLanguage().equals(Language))
				return true;
		return false;
	}

	public static boolean IsAppNightTheme()
	{
		Context c = GetContext();
		return c != null && (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	public static boolean IsSysNightTheme()
	{
		return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	public static Point GetDisplaySize()
	{
		Context c = GetContext();
		if (c == null)
			return new Point(0, 0);
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	/** Whole feet of a height: 178 cm (70 in) gives 5. */
	public static int GetFeetFromCm(int Cm)
	{
		return (int)Math.round(Cm / 2.54) / 12;
	}

	/** Inches left over after the feet: 178 cm (70 in) gives 10. */
	public static int GetInchesFromCm(int Cm)
	{
		return (int)Math.round(Cm / 2.54) % 12;
	}

	public static boolean LocationServicesEnabled()
	{
		LocationManager lm = (LocationManager)AppContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			return lm.isLocationEnabled();
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static boolean IsPermissionGranted(String Name)
	{
		return ContextCompat.checkSelfPermission(AppContext, Name) == PackageManager.PERMISSION_GRANTED;
	}

	/** The first Size bytes of an asset (all of it for -1), or null if it cannot be read. */
	public static byte[] getAssetFileAsBytes(String Name, int Size)
	{
		try (InputStream in = AppContext.getAssets().open(Name))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			int n;
			while ((Size < 0 || out.size() < Size)
				&& (n = in.read(buf, 0, Size < 0 ? buf.length : Math.min(buf.length, Size - out.size()))) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			LogError(e, "Failed to read asset \"%s\"", Name);
			return null;
		}
	}

	public static boolean AssetFileExists(String Name)
	{
		try (InputStream in = AppContext.getAssets().open(Name))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

//===================================================================================================================================
// Отправка
//===================================================================================================================================

	static void StartChooser(Intent intent, String title)
	{
		Context c = GetContext();
		Intent chooser = Intent.createChooser(intent, title);
		if (!(c instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(chooser);
	}

	public static void ShareText(String Text)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, Text);
		StartChooser(intent, Rstring(R.string.MSG_SHARE));
	}

	/**
	 * Shares a file through the manifest's FileProvider (authority PackageName + ".provider").
	 * Returns false, with the error logged, when the file cannot be shared.
	 */
	public static boolean ShareFileAsUri(File file, String MimeType, String Subject, int TitleResId)
	{
		try
		{
			Uri uri = FileProvider.getUriForFile(GetContext(), PackageName + ".provider", file);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(MimeType);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.putExtra(Intent.EXTRA_SUBJECT, Subject);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			StartChooser(intent, Rstring(TitleResId));
			return true;
		}
		catch (Exception e)
		{
			LogError(e, "Failed to share \"%s\"", file);
			return false;
		}
	}

//===================================================================================================================================
// Настройки сборки
//===================================================================================================================================

	/**
	 * The static field Name of AppBuildConfigClass, or null. A JVM system property of the same name
	 * overrides it (so a run can point ScriptsRoot at this machine).
	 */
	public static Object getBuildConfigValue(String Name)
	{
		return ReadBuildConfigValue(Name, null);
	}

	/** As getBuildConfigValue, Default when there is no such value of Default's type. */
	@SuppressWarnings("unchecked")
	public static <T> T GetBuildConfigValue(String Name, T Default)
	{
		Object v = ReadBuildConfigValue(Name, Default != null ? Default.getClass() : null);
		if (v == null || (Default != null && !Default.getClass().isInstance(v)))
			return Default;
		return (T)v;
	}

	static Object ReadBuildConfigValue(String Name, Class<?> Type)
	{
		Object value = null;
		if (AppBuildConfigClass != null)
			try
			{
				Field f = AppBuildConfigClass.getField(Name);
				value = f.get(null);
				Type = f.getType();
			}
			catch (Exception ignored)
			{
			}

		String prop = System.getProperty(Name);
		if (prop != null)
		{
			if (Type == null || Type == String.class)
				value = prop;
			else if (Type == boolean.class || Type == Boolean.class)
				value = Boolean.parseBoolean(prop.trim());
			else if (Type == int.class || Type == Integer.class)
				value = Integer.decode(prop.trim());
			else if (Type == long.class || Type == Long.class)
				value = Long.decode(prop.trim());
			else if (Type == double.class || Type == Double.class)
				value = Double.parseDouble(prop.trim());
		}
		return value;
	}

//===================================================================================================================================
// Журнал
//===================================================================================================================================

	static String LogTag()
	{
		return ShortAppName != null ? ShortAppName : "MainUti";
	}

	/** Writes to logcat and to the log file, with the time stamp and LogLinePrefix at line starts. */
	static void WriteLog(int Priority, String Text)
	{
		Log.println(Priority, LogTag(), Text);
		synchronized (MainUti.class)
		{
			boolean stamp = TimeToLog && GlobalTimeToLog;
			TimeToLog = true;
			if (log_file == null)
				return;
			StringBuilder sb = new StringBuilder(Text.length() + 32);
			int i = 0;
			while (i < Text.length())
			{
				if (LogAtLineStart)
				{
					if (stamp)
						sb.append(TimeNowToString(12)).append(' ');
					sb.append(LogLinePrefix);
					LogAtLineStart = false;
				}
				int nl = Text.indexOf('\n', i);
				int end = nl == -1 ? Text.length() : nl + 1;
				sb.append(Text, i, end);
				if (nl != -1)
					LogAtLineStart = true;
				i = end;
			}
			try
			{
				log_file.write(sb.toString());
				if (FlushLogFile || Priority >= Log.ERROR)
					log_file.flush();
			}
			catch (IOException e)
			{
				Log.e(LogTag(), "Failed to write the log file", e);
			}
		}
	}

	public static void XLog(String fmt, Object... args)
	{
		WriteLog(Log.INFO, fsstr(fmt, args));
	}

	public static void LogD(String fmt, Object... args)
	{
		WriteLog(Log.DEBUG, fsstr(fmt, args));
	}

	/** LogD with the name of the calling thread in front. */
	public static void LogDT(String fmt, Object... args)
	{
		WriteLog(Log.DEBUG, fsstr("[%s] %s", Thread.currentThread().getName(), fsstr(fmt, args)));
	}

	/**
	 * Logs an error and the exception's stack trace. In Debug mode the error is also shown as a
	 * toast.
	 */
	public static void LogError(Throwable e, String fmt, Object... args)
	{
		String msg = fsstr(fmt, args);
		StringBuilder sb = new StringBuilder("== Error: ").append(msg);
		if (e != null)
			sb.append('\n').append(Log.getStackTraceString(e));
		if (sb.charAt(sb.length() - 1) != '\n')
			sb.append('\n');
		WriteLog(Log.ERROR, sb.toString());
		if (Debug)
			ErrorToast(false, "%s", msg);
	}

	/** "Class: message" of an exception. */
	public static String ExceptionString(Throwable e)
	{
		return e == null ? "" : fsstr("%s: %s", e.getClass().getSimpleName(), e.getMessage());
	}

	/** The calling thread's stack, one frame a line, without this method. */
	public static String GetStackString()
	{
		StackTraceElement[] st = new Throwable().getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < st.length; i++)
			sb.append("  at ").append(st[i]).append('\n');
		return sb.toString();
	}

	/**
	 * Name of a method on the stack: Depth 0 is this method itself, 1 the method that calls it, 2
	 * that method's caller. WithClass puts the simple class name in front ("Class.method").
	 */
	public static String getCurrentMethodName(int Depth, boolean WithClass)
	{
		StackTraceElement[] st = new Throwable().getStackTrace();
		if (Depth < 0 || Depth >= st.length)
			return "?";
		String name = st[Depth].getMethodName();
		if (!WithClass)
			return name;
		String cls = st[Depth].getClassName();
		return cls.substring(cls.lastIndexOf('.') + 1).concat(".").concat(name);
	}

	/** Simple class name of an object ("null" for null). */
	public static String GetClassName(Object o)
	{
		if (o == null)
			return "null";
		String name = o.getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** Logs the fragment back stack of the top activity. */
	public static void LogBackStack()
	{
		BaseActivity a = TopActivity;
		if (a == null)
			return;
		FragmentManager fm = a.getSupportFragmentManager();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fm.getBackStackEntryCount(); i++)
			sb.append(i == 0 ? "" : ", ").append(fm.getBackStackEntryAt(i).getName());
		LogD("Back stack (%d): %s\n", fm.getBackStackEntryCount(), sb.toString());
	}

	/** Header line of the log and of bug reports: application, version, system, device. */
	public static String BuildLogHeader()
	{
		return fsstr("%s %s (%d), Android %s (SDK %d), %s %s, %s", BaseApplication.ApplicationName, BaseApplication.VersionName,
			BaseApplication.VersionCode, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL,
			TimeNowToString(GetTimeToStringFlags(true)));
	}

	/**
	 * Logs a failed assertion, with the place it was made, when Condition is true. Returns
	 * Condition, that is whether the assertion failed.
	 */
	public static boolean _assert_if_true(boolean Condition)
	{
		if (Condition)
		{
			StackTraceElement[] st = new Throwable().getStackTrace();
			StackTraceElement at = st.length > 2 && st[1].getMethodName().equals("_assert_if_false") ? st[2] : st.length > 1 ? st[1] : null;
			LogError(null, "Assertion failed at %s", at != null ? at.toString() : "?");
		}
		return Condition;
	}

	/** Logs a failed assertion when Condition is false. Returns whether it failed (!Condition). */
	public static boolean _assert_if_false(boolean Condition)
	{
		return _assert_if_true(!Condition);
	}

	/** Exception of __throw and __throw_ex, with the code __throw_ex gives. */
	public static class PException extends RuntimeException
	{
		public final int Code;

		public PException(int code, String message)
		{
			super(message);
			Code = code;
		}
	}

	/** Throws a PException with the formatted message; written "throw __throw(...)" by callers. */
	public static RuntimeException __throw(String fmt, Object... args)
	{
		throw new PException(0, fsstr(fmt, args));
	}

	/** Throws a PException naming the place it was thrown from. */
	public static RuntimeException __throw()
	{
		StackTraceElement[] st = new Throwable().getStackTrace();
		throw new PException(0, fsstr("Exception at %s", st.length > 1 ? st[1].toString() : "?"));
	}

	/** Throws a PException with the code and the formatted message. */
	public static RuntimeException __throw_ex(int Code, String fmt, Object... args)
	{
		throw new PException(Code, fsstr(fmt, args));
	}

	/** Enumerates the threads running when it is made, into the log in diagnostic mode. */
	public static class ThreadEnumerator
	{
		public ThreadEnumerator()
		{
			if (!DiagnosticMode)
				return;
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
				sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey().getName());
			XLog("Threads: %s\n", sb.toString());
		}
	}

//===================================================================================================================================
// Окна сообщений и всплывающие сообщения
//===================================================================================================================================

	public static boolean InMainThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	static void RunOnUiThread(Runnable r)
	{
		if (InMainThread())
			r.run();
		else
			BaseApplication.RunOnMainThread(r);
	}

	static void ShowToast(String Text, int Duration)
	{
		Context c = AppContext;
		if (c == null)
			return;
		RunOnUiThread(() -> Toast.makeText(c, Text, Duration).show());
	}

	/** A long toast with the error; LogIt also writes it to the log. */
	public static void ErrorToast(boolean LogIt, String fmt, Object... args)
	{
		String msg = fsstr(fmt, args);
		if (LogIt)
			WriteLog(Log.ERROR, fsstr("== Error: %s%s", msg, msg.endsWith("\n") ? "" : "\n"));
		ShowToast(msg.trim(), Toast.LENGTH_LONG);
	}

	public static void MessageToast(String fmt, Object... args)
	{
		ShowToast(fsstr(fmt, args), Toast.LENGTH_SHORT);
	}

	public static void MessageToast(int ResId, Object... args)
	{
		ShowToast(Rstring(ResId, args), Toast.LENGTH_SHORT);
	}

	/**
	 * Shows a message box built by Box (a plain MessageBoxer when null) with MessageBoxer's flags;
	 * from another thread (a boot or card import asking the user) it is shown on the main thread.
	 * Returns the box.
	 */
	public static MessageBoxer MessageBoxEx(Context context, int Flags, String Title, String Text, MessageBoxer Box)
	{
		if (Box == null)
			Box = new MessageBoxer();
		if (context == null)
		{
			LogError(null, "MessageBoxEx(\"%s\"): no context for \"%s\"", Title, Text);
			return Box;
		}
		MessageBoxer Shown = Box;
		RunOnUiThread(() -> Shown.Build(context, Flags, Title, Text));
		return Box;
	}

	/** As MessageBoxEx with the title and text resources; a text id of 0 shows no text. */
	public static MessageBoxer MessageBoxEx(Context context, int Flags, int TitleResId, int TextResId, MessageBoxer Box)
	{
		return MessageBoxEx(context, Flags, Rstring(TitleResId), Rstring(TextResId), Box);
	}

	/** Error box with OK over the top activity; the text is logged too. */
	public static void ErrBox(String fmt, Object... args)
	{
		String text = fsstr(fmt, args);
		LogD("ErrBox: %s\n", text);
		MessageBoxEx(TopActivity, 0x40 | 1, Rstring(R.string.MSG_ERROR), text, null);
	}

	public static void ErrBox(int ResId, Object... args)
	{
		ErrBox("%s", Rstring(ResId, args));
	}

	/** Information box with OK over the top activity. */
	public static void InfoBox(int ResId, Object... args)
	{
		MessageBoxEx(TopActivity, 0x200 | 1, Rstring(R.string.MSG_INFO), Rstring(ResId, args), null);
	}

//===================================================================================================================================
// Выбор действия
//===================================================================================================================================

	/** Action of one or more case values in ExecuteSwitch. */
	public interface CaseCode
	{
		void Execute();
	}

	/**
	 * A switch: Cases is a list of int case values, each run of them followed by the CaseCode that
	 * they select. The CaseCode after the first value equal to Value runs. Returns whether one ran.
	 */
	public static boolean ExecuteSwitch(int Value, Object... Cases)
	{
		boolean matched = false;
		for (Object c : Cases)
		{
			if (c instanceof Integer)
			{
				if ((Integer)c == Value)
					matched = true;
			}
			else if (matched)
			{
				if (c instanceof CaseCode)
				{
					((CaseCode)c).Execute();
					return true;
				}
				LogError(null, "ExecuteSwitch(%d): %s is not a CaseCode", Value, GetClassName(c));
				return false;
			}
		}
		return false;
	}

	public static boolean ExecuteSwitch(int Value, int Case1, CaseCode Code1)
	{
		return ExecuteSwitch(Value, new Object[]{Case1, Code1});
	}

	public static boolean ExecuteSwitch(int Value, int Case1, CaseCode Code1, int Case2, CaseCode Code2)
	{
		return ExecuteSwitch(Value, new Object[]{Case1, Code1, Case2, Code2});
	}

	public static boolean ExecuteSwitch(int Value, int Case1, CaseCode Code1, int Case2, CaseCode Code2, int Case3, CaseCode Code3)
	{
		return ExecuteSwitch(Value, new Object[]{Case1, Code1, Case2, Code2, Case3, Code3});
	}

	public static boolean ExecuteSwitch(int Value, int Case1, CaseCode Code1, int Case2, CaseCode Code2, int Case3, CaseCode Code3,
		int Case4, CaseCode Code4)
	{
		return ExecuteSwitch(Value, new Object[]{Case1, Code1, Case2, Code2, Case3, Code3, Case4, Code4});
	}

	public static boolean ExecuteSwitch(int Value, int Case1, CaseCode Code1, int Case2, CaseCode Code2, int Case3, CaseCode Code3,
		int Case4, CaseCode Code4, int Case5, CaseCode Code5)
	{
		return ExecuteSwitch(Value, new Object[]{Case1, Code1, Case2, Code2, Case3, Code3, Case4, Code4, Case5, Code5});
	}

//===================================================================================================================================
// Звук и вибрация
//===================================================================================================================================

	/** Plays raw sound resources, one at a time. */
	public static class SoundPlayer
	{
		MediaPlayer Player;

		/** Plays ResId at Level of 0..9 (the sound volume option's range); Flags bit 1 loops it. */
		public void Play(int ResId, int Flags, int Level)
		{
			if (Player != null)
			{
				Player.release();
				Player = null;
			}
			MediaPlayer p = MediaPlayer.create(AppContext, ResId);
			if (p == null)
				return;
			float volume = Math.max(0, Math.min(Level, 9)) / 9.0f;
			p.setVolume(volume, volume);
			p.setLooping((Flags & 1) != 0);
			p.start();
			Player = p;
		}
	}

	/** Vibrates for the given number of milliseconds when run. */
	public static class VibrateTask implements Runnable
	{
		public final int Millis;

		public VibrateTask(int millis)
		{
			Millis = millis;
		}

		@Override
		public void run()
		{
			Vibrator v = (Vibrator)AppContext.getSystemService(Context.VIBRATOR_SERVICE);
			if (v == null)
				return;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				v.vibrate(VibrationEffect.createOneShot(Millis, VibrationEffect.DEFAULT_AMPLITUDE));
			else
				v.vibrate(Millis);
		}
	}

//===================================================================================================================================

	/** The internal environment's variables. */
	public static class PIntEnvironment extends PSContainer<PIntEnvVar>
	{
		public PIntEnvVar GetVarPtr(String Name)
		{
			for (PIntEnvVar v : this)
				if (v.Name.equals(Name))
					return v;
			return null;
		}
	}
}
