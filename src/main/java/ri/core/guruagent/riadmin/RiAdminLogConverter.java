/*
 * Turns stored RiAdmin log records into one CSV report. compileDataFor fetches a record's bytes by
 * its CID and reads its INFO, EVENTS and STATS sections. It collects Testexec
 * start/stop/open/close events and Testexec statistics into a shared entry list, each tagged with
 * the record's sequence number, and compileData then builds lookup tables from that record's
 * events. toCsv is meant to run after every record is compiled: it sorts the entries by time and
 * writes one row per Testexec entry, taking the test-exec name and lot/sublot columns from those
 * tables. Times are carried as seconds since the 1990 epoch.
 */
package ri.core.guruagent.riadmin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import ri.core.cff.CffReader;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruMgr;
import ri.core.guru.QuerySingle;
import ri.core.guruagent.Logger;

public class RiAdminLogConverter {
  private GuruMgr _guru = null;
  /**
   * Created lazily by gatherEvents or gatherStats and shared by every compiled record, so toCsv
   * sees the entries of all records together; it stays null if no EVENTS or STATS section was ever
   * read.
   */
  private ArrayList<OrderedMap> _entries = null;
  /**
   * Maps an entry's "id" value to its test-exec name, filled by compileData and read by toCsv.
   */
  private HashMap<String,String> _idToTeName = new HashMap<String,String>();
  private IdTable _lotTable = new IdTable();
  /**
   * Static, so sequence numbers pile up across every converter instance in the same JVM, not just
   * this one.
   */
  private static Seqnos _seqnos = new Seqnos();
  /**
   * The sets on this line and the next two collect names and types that matched neither Testexec
   * nor Handler; they are filled but not read in this class.
   */
  private HashSet<String> _otherStatsEventNames = new HashSet<String>();
  private HashSet<String> _otherStatsTypes = new HashSet<String>();
  private HashSet<String> _otherEventNames = new HashSet<String>();
  private ArrayList<OrderedMap> _handlerStatsEvents = new ArrayList<OrderedMap>();
  private ArrayList<OrderedMap> _handlerEvents = new ArrayList<OrderedMap>();
  /**
   * Added to Testexec statistics entries so they print with "summary" in the Action column.
   */
  private final KeyValPair KVP_ACTION_SUMMARY = new KeyValPair("action","summary");
  
  public RiAdminLogConverter(GuruMgr guru) {
    _guru = guru;
  }
  
  public void compileDataFor(KeyValMap kvm) {
    CffReader din = null;
    ArrayList<OrderedMap> currentEvents = null;
    String item;
    RiInfo currentInfo = null;
    int sequence_no = 0;
    KeyValPair kvpSequenceNo = null;
    KeyValPair kvpStatsTime = null;
    boolean done = false;
    
    if (_guru == null) return;
    
    if (kvm == null) return;
    
    // The CID value is the query key used to fetch the raw record bytes.
    String sSeq = kvm.getValFor("ri.sys.Cid");
    if (sSeq == null) {
      log(1,"RiAdminLogConverter.toCsv(): No CID found for entry: ["+kvm.toStringAbbrev()+"] Aborted.");
      return;
    }
    
    try {
      byte ba[] = _guru.objRetrieve(new QuerySingle(sSeq));
      din = ba == null ? null : new CffReader(new ByteArrayInputStream(ba));
      if (din == null) {
        log(1, "RiAdminLogConverter.toCsv(): No data retrieved for: ["+kvm.toStringAbbrev()+"] Aborted.");
        return;
      }
      
      //
      // fetch the data
      // handle handler events/stats events
      done = false;
      // Sections are handled in stream order; EVENTS and STATS entries are tagged with the
      // sequence and time pairs built from the most recent INFO section.
      while (!done) {
        item = din.getNextItem();
        if (item == null) {
          done = true;
          continue;
        }
        if (item.equalsIgnoreCase("INFO")) {
          currentInfo = new RiInfo(din);
          // The sequence number is recorded both in the shared Seqnos list and as a pair attached
          // to later entries.
          sequence_no = currentInfo.getAsInt("SEQUENCE");
          _seqnos.add(sequence_no);
          kvpSequenceNo = new KeyValPair("Sequence",""+sequence_no);
          String stoptime = fetchStoptimeFrom(currentInfo);
          // The STOPDATE value becomes seconds since 1990; an unparsable or absent stop date gives
          // 0.
          long tstamp = dateToTimestamp(stoptime);
          kvpStatsTime = new KeyValPair("time", ""+tstamp);
          continue;
        }
        if (item.equalsIgnoreCase("EVENTS")) {
          // Each EVENTS section replaces the previous list, so only the last section's events
          // reach compileData.
          currentEvents = gatherEvents(din, kvpSequenceNo);
          continue;
        }
        if (item.equalsIgnoreCase("STATS")) {
          gatherStats(din, kvpSequenceNo, kvpStatsTime);
          continue;
        }
      }
      
      //
      // compile handler info + stats into events
      //
      compileData(currentEvents);
      
    } catch (IOException e) {
      log(1, "RiAdminLogConverter.toCsv(): Error creating a file reader for: ["+kvm.toStringAbbrev()+"] Aborted. Exception="+e);
      return;
    } finally {
      // Closing is attempted even on early return; any exception from close is swallowed.
      try { din.close(); } catch (Exception e) {}
    }
  }
    
  /**
   * Reads entries until readMultiLineEntry returns null, which ends the section. Testexec entries
   * whose action is start, stop, open or close are tagged and added both to the shared list and to
   * the returned list; a Testexec entry with any other action is dropped, Handler entries are kept
   * aside, and the names of all other entries are recorded.
   */
  private ArrayList<OrderedMap> gatherEvents(CffReader din, KeyValPair kvpSequenceNo) throws IOException {
    if (_entries == null) _entries = new ArrayList<OrderedMap>();
    boolean done = false;
    OrderedMap m;
    String eventname, action;
    ArrayList<OrderedMap> currentEvents = new ArrayList<OrderedMap>();
    while (!done) {
      m = din.readMultiLineEntry(false,true/*trimSpace*/);
      if (m == null) {
        done = true;
        continue;
      }
      
      // check for Testexec start/stop/open/close events
      eventname = (String)m.get("name");
      if (eventname != null && eventname.equalsIgnoreCase("Testexec")) {
        action = (String)m.get("action");
        // A missing action becomes the empty string so the equals checks below cannot fail on
        // null.
        action = action == null ? "" : action;
        if (action.equals("start")  || action.equals("stop") || action.equals("open") || action.equals("close")) {
          m.put(kvpSequenceNo);
          _entries.add(m);
          currentEvents.add(m);
        }
      } else
      
      // check for Handler events
      if (eventname != null && eventname.equalsIgnoreCase("Handler")) {
        _handlerEvents.add(m);
      } else {
        _otherEventNames.add(eventname);
      }
    }
    return currentEvents;
  }
  
  /**
   * Only entries whose first key-value is "Statistics" are considered; other types are recorded
   * and skipped. Testexec statistics get the sequence, the INFO stop time and action=summary, so
   * they sort by time and print like events.
   */
  private void gatherStats(CffReader din, KeyValPair kvpSequenceNo, KeyValPair kvpStatsTime) throws IOException {
    if (_entries == null) _entries = new ArrayList<OrderedMap>();
    boolean done = false;
    OrderedMap m;
    String eventname, type;
    while (!done) {
      m = din.readMultiLineEntry(false,true/*trimSpace*/);
      if (m == null) {
        done = true;
        continue;
      }
      
      type = m.getKeyValueAt(0);
      if (type == null || !type.equalsIgnoreCase("Statistics")) {
        _otherStatsTypes.add(type);
        continue;
      }
      
      // check for Testexec stats
      eventname = (String)m.get("name");
      if (eventname != null && eventname.equalsIgnoreCase("Testexec")) {
        m.put(kvpSequenceNo);
        m.put(kvpStatsTime);
        m.put(KVP_ACTION_SUMMARY);
        _entries.add(m);
      } else
      
      // check for Handler stats
      if (eventname != null && eventname.equalsIgnoreCase("Handler")) {
        _handlerStatsEvents.add(m);
      } else {
        _otherStatsEventNames.add(eventname);
      }
    }
  }

  /**
   * Works on deep copies, so the key removal here does not alter the entries already held in the
   * shared list. For each Testexec entry with an id it records the exec name and, when a lot or
   * sublot is present, a lot-table row stamped with the entry's time.
   */
  private void compileData(ArrayList<OrderedMap> currentEvents) {
    Iterator<OrderedMap> iter = currentEvents == null ? null : currentEvents.iterator();
    OrderedMap m, copy;
    String eventname, lot, sublot;
    String exec, hashid;
    long t;
    
    // populate _idtoTeName, _lotTable
    while (iter != null && iter.hasNext()) {
      m = iter.next();
      copy = new OrderedMap(m, true/*deep*/);
      m = copy;
      eventname = (String)m.get("name");
      if (eventname == null || !eventname.equalsIgnoreCase("Testexec")) continue;

      hashid = (String)m.get("id");
      if (hashid == null) continue;
     
      exec = (String)m.get("exec");
      if (exec == null) {
        m.remove("name");
        exec = (String)m.get("name");
      }
      // An empty exec name is not stored, so an earlier name for the same id is kept.
      if (exec != null && exec.length() > 0) _idToTeName.put(hashid,exec);

      //
      // Also, save LOT/SUBLOT from events, for linking to events without a LOT/SUBLOT.
      //
      lot = (String)m.get("lot");
      sublot = (String)m.get("sublot");
      
      if ((lot != null && lot.length()>0) || (sublot != null && sublot.length() > 0)) {
        // When only one of lot and sublot is present, the other is stored as "***".
        lot = lot == null ? "***" : lot;
        sublot = sublot == null ? "***" : sublot;
        // A missing or non-numeric time becomes 0.
        t = toLong((String)m.get("time"));
        _lotTable.put(hashid,lot,sublot,t);
      }
    }
  }
  
  /**
   * Each row is: raw seconds-since-1990 timestamp, sequence, date and time (tformat's output holds
   * its own comma, so it fills two columns), action with quotes removed, count, sum, id, test-exec
   * name, the lot table's text for that id and time, plan, and finally every leftover property of
   * the entry.
   */
  public String toCsv() {
    OrderedMap m;
    Seqnos missingSeqnos = _seqnos;
    // The values on this line and the next few are computed from the shared sequence list but are
    // not written into the CSV.
    ArrayList<Integer> missing = missingSeqnos.getMissingValues();
    int nmissing = missing.size();
    int seqmin = 0, seqmax = 0;
    int seqlen = _seqnos.size();
    if (seqlen > 0) {
      seqmin = _seqnos.get(0);
      seqmax = _seqnos.get(seqlen-1);
    }
    
    StringBuffer sb = new StringBuffer();
    sb.append("Timestamp,seq. no.,Date,Time,Action,Units Tested,Duration(sec),trace id,TestExec,Lot,Sublot,Test Plan");
    
    // Sorting happens in place on the shared list using OrderedMapTimeComparator.
    if (_entries != null) Collections.sort(_entries, OrderedMapTimeComparator.instance());
    Iterator<OrderedMap> iter = _entries == null ? null : _entries.iterator();
    while (iter != null && iter.hasNext()) {
      m = iter.next();
      String eve = (String) m.get("name"), hashid, testexec, time, seq, val;
      long secSince1990;
      if (eve == null) continue;
      if (!eve.equalsIgnoreCase("Testexec")) continue;
      hashid = (String)m.get("id");
      testexec = _idToTeName.get(hashid);
      // Unparsable times become 0, which tformat renders as the 1990 epoch itself.
      secSince1990 = toLong((String)m.get("time"));
      time = tformat(secSince1990);
      if (time == null) time = ",";
      else if (time.indexOf(',') < 0) time += ',';
      sb.append("\n");
      sb.append(secSince1990).append(',');
      
      seq = (String)m.get("Sequence");
      if (seq != null) sb.append(seq);
      
      sb.append(',')
      .append(time == null ? "," : time).append(',');
      val = (String)m.get("action");
      if (val != null) sb.append(clean(val));
      sb.append(',');
      val = (String)m.get("count");
      if (val != null) sb.append(val);
      sb.append(',');
      val = (String)m.get("sum");
      if (val != null) sb.append(val);
      sb.append(',')
      .append(hashid).append(',')
      .append(testexec == null ? "" : testexec)
      .append(_lotTable.getAsCsv(hashid,toLong((String)m.get("time"))))
      .append(',');
      val = (String)m.get("plan");
      if (val != null) sb.append(val);
      
      // Drops the entry's first key-value, then the columns already written and the statistics
      // fields; these removals change the stored entries, so a second call to toCsv sees them
      // already stripped.
      m.remove(0);
      m.remove("name");
      m.remove("name");
      m.remove("exec");      
      m.remove("time");
      m.remove("action");
      m.remove("total");
      m.remove("duration");
      m.remove("plan");
      m.remove("passed");
      m.remove("lot");
      m.remove("sublot");
      m.remove("id");
      m.remove("Sequence");
      
      m.remove("id");
      m.remove("count");
      m.remove("sum");
      m.remove("sum2");
      m.remove("min");
      m.remove("max");
      m.remove("mean");
      m.remove("stddev");   
      
      // Whatever keys remain are appended through the map's own string form as a last column.
      sb.append(',').append(m); // all remaining properties are tacked on
    }
    return sb.toString();
  }
  
  /**
   * Converts seconds since 1990 into "M/D/YYYY,H:MM:SS" in the default time zone; month, day and
   * hour are not zero-padded, while minutes and seconds are. For example, 0 becomes 631152000000
   * ms, the 1990 epoch in UTC.
   */
  private final String tformat(long timestamp) {
    long val = timestamp;
    val *= 1000;
    val += 631152000000L; // millis between 1970 and 1990 epochs
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(val);
    int yr = cal.get(Calendar.YEAR);
    int mo = cal.get(Calendar.MONTH) + 1;
    int date = cal.get(Calendar.DATE);
    int hr = cal.get(Calendar.HOUR_OF_DAY);
    int min = cal.get(Calendar.MINUTE);
    int sec = cal.get(Calendar.SECOND);
    StringBuffer sb = new StringBuffer();
    sb.append(""+mo).append('/').append(date).append('/')
    .append(yr).append(',')
    .append(hr).append(':');
    if (min < 10) sb.append('0');
    sb.append(Integer.toString(min));
    sb.append(':');
    if (sec < 10) sb.append('0');
    sb.append(Integer.toString(sec));
    return sb.toString();
  }
  
  /**
   * Returns the first value of the INFO record's STOPDATE entry as text, or null when any step is
   * missing.
   */
  private final String fetchStoptimeFrom(RiInfo info) {
    if (info == null) return null;
    OrderedMap mp = info.get("STOPDATE");
    if (mp == null) return null;
    Object ob = mp.getValueAt(0);
    if (ob == null) return null;
    return ob.toString();
  }
  
  /**
   * Expects year-month-day- with dashes, then hour.minute.second. with dots; a field counts only
   * if its separator follows it, so seconds without a trailing dot stay 0. A missing or bad year,
   * month or day gives 0, while bad time fields just stay 0. The result is local time in millis
   * plus the zone's DST amount, less the 1990 offset, divided by 1000; for example, 631152060000
   * ms becomes 60.
   */
  private final long dateToTimestamp(String guruFormatDateTimeString) {
    String s;
    int p;
    int yr=0, mo=0, date=0, hr=0, min=0, sec=0;
    s = guruFormatDateTimeString;
    if (s == null) return 0;
    p = s.indexOf('-');
    if (p < 0) return 0;
    try {
      yr = Integer.parseInt(s.substring(0,p));
    } catch (Exception e) { return 0; }
    s = s.substring(p+1);
    p = s.indexOf('-');
    if (p >= 0) {
      try { // for zero based indexing for Calendar
        // Calendar months start at 0, hence the minus one.
        mo = Integer.parseInt(s.substring(0,p)) - 1;
      } catch (Exception e) { return 0; }
      s = s.substring(p+1);
    }
    p = s.indexOf('-');
    if (p >= 0) {
      try { 
        date = Integer.parseInt(s.substring(0,p));
      } catch (Exception e) { return 0; }
      s = s.substring(p+1);
    }
    p = s.indexOf('.');
    if (p >= 0) {
      try { 
        hr = Integer.parseInt(s.substring(0,p));
      } catch (Exception e) {}
      s = s.substring(p+1);
    }
    p = s.indexOf('.');
    if (p >= 0) {
      try { 
        min = Integer.parseInt(s.substring(0,p));
      } catch (Exception e) {}
      s = s.substring(p+1);
    }
    p = s.indexOf('.');
    if (p >= 0) {
      try { 
        sec = Integer.parseInt(s.substring(0,p));
      } catch (Exception e) {}
      s = s.substring(p+1);
    }
    Calendar cal = Calendar.getInstance();
    cal.set(yr, mo, date, hr, min, sec);
    long timeval = cal.getTimeInMillis();
    TimeZone tz = cal.getTimeZone();
    timeval += tz.getDSTSavings();
    
    // so now the timeval is locale encoded. ie: millis since 1970 plus any dst implied in
    // from it.  Convert to 1990 epoch.
    timeval -= 631152000000L;
    
    // now convert to seconds since 1990 epoch.
    timeval /= 1000;
    
    return timeval;
  }
  
  /**
   * Needs three dash-terminated fields (year, month, day) or returns null; the time fields follow
   * as dot-terminated values and default to "00". The returned text is "mo/date/yr,hr:min:sec".
   */
  private final String reformatTime(String guruFormatDateTimeString) {
    String s, yr, mo, date, hr, min, sec;
    int p;
    s = guruFormatDateTimeString;
    if (s == null) return null;
    p = s.indexOf('-');
    if (p < 0) return null;
    yr = s.substring(0,p);
    s = s.substring(p+1);
    p = s.indexOf('-');
    if (p < 0) return null;
    mo = s.substring(0,p);
    s = s.substring(p+1);
    p = s.indexOf('-');
    if (p < 0) return null;
    date = s.substring(0,p);
    s = s.substring(p+1);
    StringBuffer sb = new StringBuffer();
    sb.append(mo).append('/')
      .append(date).append('/').append(yr).append('/');
    hr = min = sec = "00";
    p = s.indexOf('.');
    if (p >= 0) {
      hr = s.substring(0,p);
      s = s.substring(p+1);
    }
    p = s.indexOf('.');
    if (p >= 0) {
      min = s.substring(0,p);
      s = s.substring(p+1);
    }
    p = s.indexOf('.');
    if (p >= 0) {
      sec = s.substring(0,p);
      s = s.substring(p+1);
    }
    
    return ""+mo+"/"+date+"/"+yr+","+hr+":"+min+":"+sec;
  }

  /**
   * Null or non-numeric text gives 0 instead of an exception.
   */
  private long toLong(String s) {
    long val = 0;
    try {
      val = Long.parseLong(s);
    } catch (Exception e) {
      val = 0;
    }
    return val;
  }
  
  /**
   * Removes every single-quote character and returns the input unchanged when there is none.
   */
  private final String clean(String s) {
    if (s == null) return s;
    
    int p = s.indexOf('\'');
    if (p < 0) return s;
    
    StringBuffer sb = new StringBuffer(s);
    while (true) {
      p = sb.indexOf("'");
      if (p < 0) break;
      sb.deleteCharAt(p);
    }
    return sb.toString();
  }
  
  private void log(int level, String s) {
    Logger.instance().out(level, s);
  }
} // end class
