import com.obrovan.jni.CNativeLibrary;
import com.obrovan.jni.CStructure;
import com.obrovan.jni.annotation.Function;
import com.obrovan.jni.annotation.ImportLibrary;
import com.obrovan.jni.annotation.LayoutKind;
import com.obrovan.jni.annotation.Out;
import com.obrovan.jni.annotation.StructLayout;

/**
 * Binds two functions of the C library: strlen, and gmtime_r, which fills a struct tm.
 */
@ImportLibrary(libName = "libc.so.6")
public class Libc extends CNativeLibrary {

	static {
		// Binding runs once, when the class is first initialized, so main already sees the native
		// methods bound.
		bindMethodsOf(Libc.class);
	}

	/** struct tm as glibc lays it out; tm_zone is a pointer, so a long. */
	@StructLayout(layout = LayoutKind.Sequential)
	public static class Tm extends CStructure {
		/**
		 * Sequential layout follows field order, so these must stay in the order of struct tm.
		 */
		int tm_sec, tm_min, tm_hour, tm_mday, tm_mon, tm_year, tm_wday, tm_yday, tm_isdst;
		long tm_gmtoff, tm_zone;
	}

	@Function static native long strlen(String s);

	/** returns the struct tm pointer as a long */
	@Function static native long gmtime_r(long[] time, @Out Tm tm);

	public static void main(String[] args) {
		System.out.println("strlen(\"hello\") = " + strlen("hello"));
		Tm tm = new Tm();
		// gmtime_r takes a pointer to the time value, so a one-element array passes it.
		gmtime_r(new long[] { 1700000000L }, tm);
		// struct tm counts years from 1900, months from 0 and days of the year from 0.
		System.out.printf("1700000000 is %04d-%02d-%02d %02d:%02d:%02d UTC, day %d of the year%n", tm.tm_year + 1900,
				tm.tm_mon + 1, tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec, tm.tm_yday + 1);
	}
}
