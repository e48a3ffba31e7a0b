package ri.core.util;

import java.beans.PropertyChangeSupport;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RiNumC {

    /** 1/1/1990 GMT expressed in mSec since 01/01/1970 */
    public static final long Delta_mSecBetween1970To90_GMT = 631152000000L;

    private Calendar _seedTime       = null;
    private long     _secSince1190;
    private String   _refSeq         = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private long[]   _powVal         = null;
    private int      _fieldResolution= 0;

	protected transient PropertyChangeSupport propertyChange;
	 
    // these are static so every instantiation of an object has access to the same seeds.
    // delta_msec(GMT seedDate in 1970) - delta_msec(base_seedDate in 1970) = Delta_mSecBetween1970To90_GMT
    private static Calendar _baseTime = null;
    private static long     _prevVal  = 0l;
    private static int      _noOfDigits = 7;  // DEFAULT

    private static final String ref10 = "0123456789";  // decimal, base 10
    private static final String ref16 = "0123456789ABCDEF";  // hexadecimal, base 16
    public  static final String ref32 = "0123456789ABCEFGHJKLMNPRSTUVWXYZ";  // RIRI, base 32, dropped D, I, O, Q
    public  static final String ref36 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";  // all upper case alpha numerics base 36
    private static final String ref58 = "0123456789ABCEFGHJKLMNPRSTUVWXYZabcdefghijklmnopqrstuvwxyz";  // upper and lower case alpha numerics base 58 (dropped D, I, O, Q)
    private static final String ref62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";  // upper and lower case alpha numerics base 62

    private static SimpleDateFormat _dateFormatter = null;

    public RiNumC() {
        init();
        genIt(Calendar.getInstance(TimeZone.getTimeZone("GMT")), true);
    }

    public RiNumC(long i)  {
        this(i, true);
    }

    public RiNumC(long i, boolean autoIncrement) {
        init();
        long lval = i * 1000l;
        lval += _baseTime.getTimeInMillis();
        
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(lval);
        
        genIt(cal, autoIncrement);
    }

    public RiNumC(String s, int conversionBase, boolean autoIncrement) {
        setConversionBase(conversionBase);
        init();

        long lval = strg2long(s);
        lval *= 1000l;  // number now in mSec since 1/1/90
        lval += _baseTime.getTimeInMillis();  // number now in mSec since 1/1/70

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(lval);
        genIt(cal, autoIncrement);
    }

    public RiNumC(Calendar cal, boolean autoIncrement) {
        init();
        genIt(cal, autoIncrement);
    }

    private void init() {
        if (_baseTime == null) {
            _baseTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            _baseTime.setTimeInMillis(Delta_mSecBetween1970To90_GMT);  // 1/1/1990
        }

        if (_dateFormatter ==  null)
            setDateFormatterTimezone(TimeZone.getDefault());
    }

    private void genIt(Calendar cal, boolean autoIncrement) {
        _seedTime = cal;
        long st = _seedTime.getTimeInMillis();

        long bt = _baseTime.getTimeInMillis();
        _secSince1190 = st - bt;
        _secSince1190 /= 1000l;  // number now in sec since 1/1/90

        if (autoIncrement) {
            if (_secSince1190 < _prevVal)
                _secSince1190 = _prevVal;  // prevent calendar change (i.e. end of day), from turning time backwards

            // this autoincrement is important for when two numbers are used in the same millisecond
            // OR when the two numbers are too close together to be differentiated by a string in this ref36
            while (_secSince1190 <= (_prevVal + _fieldResolution)) {
                ++_secSince1190;  // this could speed up a little by adding the difference but that's yet another operation
            }
        }

        _prevVal = _secSince1190;
    }

    // characters not in the reference sequence are skipped
    private long strg2long(String s) {
        return strg2long(s, 0, -1);
    }

    // characters not in the reference sequence are skipped
    // s2 -> s.substring(beginIndex, endIndex))
    // String.substring() == [beginIndex, endIndex)
    private long strg2long(String s, int beginIndex, int endIndex) {
        int slen = s==null ? 0 : s.length();
        if (slen == 0)  return 0;
        if (beginIndex < 0)  beginIndex = 0;
        if (endIndex < 0 || endIndex > slen)  endIndex = slen;
        s = s.substring(beginIndex, endIndex);
        slen = s.length();
        if (slen == 0)  return 0;
        long sum      = 0;
        long mult     = 1;
        long placeVal = getConversionBase();

        for (int i=slen-1; i>=0; --i) {
            char ch = s.charAt(i);
            long val = (long)_refSeq.indexOf(ch);
            if (val == -1)  val = (long)_refSeq.indexOf(Character.toUpperCase(ch));  //case insents
            if (val == -1)  continue;  // not a valid char to convert, so skip

            val *= mult;
            sum += val;
            mult *= placeVal;
        }

        return sum;
    }

    private String createString(long lv) {
        return createString(lv, _noOfDigits);
    }

    private String createString(long lv, int noOfDigits) {
        long temp = lv;

        StringBuffer sb = new StringBuffer(noOfDigits+1);

        if (_powVal == null || _powVal.length != noOfDigits) {
            // allocate array to hold values of conversion base raised to all digit positions < maxDigitPlace
            _powVal = new long[noOfDigits];

            // determine and set various powers of convBase that we'll need
            int convBase = getConversionBase();
            long mult = 1;
            for (int i=0; i<noOfDigits; ++i) {
                _powVal[i] = mult;

                // bump up mult by mult * convert base
                mult *= (long)convBase;
            }
        }

        for (int i=noOfDigits-1; i>=0; --i) {
            long digit = temp / _powVal[i];
            temp -= (digit * _powVal[i]);
            char ch = _refSeq.charAt((int)(digit % _refSeq.length()));  // the digits limit the value
            sb.append(ch);
        }

        return sb.toString();
    }

    // if we ever have to format in a different TimeZone for some reason,
    // set the Timezone before formatting the date
    public static void setDateFormatterTimezone(TimeZone timezone) {
        if (_dateFormatter == null)  _dateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSSS");
        _dateFormatter.setTimeZone(timezone);
    }

    public int getNumOfDigits() {
        return _noOfDigits;
    }
    /** @param num is the numbr of digits to be used (which also limits the number of elements that can be used) */
    public void setNumOfDigits(int num) {
        int prev = _noOfDigits;
        _noOfDigits = num;
        if (prev != _noOfDigits)
            _powVal = null;
    }

    public int getConversionBase() {
        return _refSeq.length();
    }

    /**
      * @param base must be a valid conversion base (10, 16, 32, 36, 58, 62) or it is ignored.
      */
    public void setConversionBase(int base) {
        String prevRef = _refSeq;

        switch (base) {
            case 10 : _refSeq = ref10; break;
            case 16 : _refSeq = ref16; break;
            case 32 : _refSeq = ref32; break;
            case 36 : _refSeq = ref36; break;
            case 58 : _refSeq = ref58; break;
            case 62 : _refSeq = ref62; break;
            default :
                System.out.println("ERROR in RiNumC.setConversionBase(): Illegal Value: " + base);
                break;
		}

        if (prevRef != _refSeq)
            _powVal = null;
    }

	public String dateFormatter(Date date) {
		return _dateFormatter.format(date);
	}

    public static String dateFormatter(Calendar cal) {
        return _dateFormatter.format(cal.getTime());
    }

    public String toDateString() {
        try {
            return _dateFormatter.format(_seedTime.getTime());
        } catch (Exception e) {
        }
        return "-";
    }

    public Calendar getAsCalendar() {
        return _seedTime;
    }

    public String toDateString(String s, int beginIndex, int endIndex) {
        try {
            Calendar base90Date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            long base90Lval = strg2long(s, beginIndex, endIndex);

            base90Lval *= 1000l;  // base90Lval == above: # in mSec since 1/1/1990
            base90Date.setTimeInMillis(base90Lval);

            Calendar base70Date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            long base70Lval = base90Date.getTimeInMillis() + _baseTime.getTimeInMillis();
            base70Date.setTimeInMillis(base70Lval);

            return _dateFormatter.format(base70Date.getTime());
        } catch (Exception e) {
        }
        return "-";
    }

    // this is the number of seconds since 1/1/90
    public long toLong() {
        return _secSince1190;
    }

    public String toString() {
        return createString(_secSince1190);
    }

    public String toString(int len) {
        return createString(_secSince1190, len);
    }

    public static void main(String[] args) {
        RiNumC r = new RiNumC();
        System.out.println(r.toString() + ", " + r.toLong() + ", " + r.toDateString());
   }

}
