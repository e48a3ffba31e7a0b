/*
 * Defines the abstract contract for a digital test pattern built from signals, timings, waveforms
 * and patterns, plus shared plumbing that does not depend on how vectors are stored. Every
 * constructor hands its source to one of the abstract initFrom overloads, and every static create
 * factory builds the RiDigitalPattern1 subclass, so callers get a concrete object without naming
 * that type. Subclasses report edits through the protected fire methods, which fan out to the
 * registered RdpListener objects. A single static progress monitor is shared by all instances, and
 * code on any thread may create it, advance it and set notes on it; those updates are posted to
 * the Swing event thread.
 */
package ri.core.digital.pattern;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import ri.app.digital.overview.PatternRange;
import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruException;
import ri.core.guru.Query;
import ri.core.panel.RiProgressMon;

public abstract class RiDigitalPattern implements CffStreamable {

  //-------------------------
  // Constructors
  //-------------------------
  public RiDigitalPattern() {
    // Delegates with a null name to the String overload; the IOException that overload declares is
    // caught and dropped here, so this constructor declares none.
    try {
      initFrom((String) null);
    } catch (IOException e) {
    }
  }
  
  /**
   * Each constructor's initFrom runs after this class's field initializers, so the signal, timing,
   * waveform and pattern containers already exist when the subclass fills them.
   */
  public RiDigitalPattern(String name) throws IOException {
    initFrom(name);
  }

  public RiDigitalPattern(CffReader din) throws IOException {
    initFrom(din);
  }

  public RiDigitalPattern(PatternSettings settings) {
    initFrom(settings);
  }
  
  public RiDigitalPattern(File file) throws IOException {
    initFrom(file);
  }

  public RiDigitalPattern(Query query) throws GuruException, IOException {
    initFrom(query);
  }
  
  public RiDigitalPattern(RiDigitalPattern rdp, String[] selectedSignals) {
    initFrom(rdp, selectedSignals);
  }
  
  public RiDigitalPattern(RiDigitalPattern rdp, PatternRange range) {
    initFrom(rdp, range);
  }
  
  // Factory methods
  public static RiDigitalPattern create() { return new RiDigitalPattern1(); }
  /**
   * Every create overload returns a RiDigitalPattern1 built from the same source as the matching
   * constructor.
   */
  public static RiDigitalPattern create(String name) throws IOException {
    return new RiDigitalPattern1(name); 
  }
  public static RiDigitalPattern create(CffReader din) throws IOException { 
    return new RiDigitalPattern1(din); 
  }
  public static RiDigitalPattern create(File file) throws IOException {
    return new RiDigitalPattern1(file); 
  }
  public static RiDigitalPattern create(Query query) throws GuruException, IOException {
    return new RiDigitalPattern1(query);
  }
  public static RiDigitalPattern create(RiDigitalPattern rdp, String[] selectedSignals) {
    return new RiDigitalPattern1(rdp, selectedSignals);
  }
  public static RiDigitalPattern create(RiDigitalPattern rdp, PatternRange range) {
    return new RiDigitalPattern1(rdp, range); 
  }
  //-------------------------
  // Listeners
  //-------------------------
  private HashSet<RdpListener> _listeners = new HashSet<RdpListener>();
  
  /**
   * Listeners are kept in a HashSet, so adding the same instance twice registers it only once, and
   * the order in which listeners are notified is not defined.
   */
  public void addListener(RdpListener l) {
    _listeners.add(l);
  }  
  public void removeListener(RdpListener l) {
    _listeners.remove(l);
  }
    
  //-------------------------
  // Member Data
  //-------------------------
  protected Signals    _signals  = new Signals();
  protected Timings    _timings  = new Timings();
  protected Waveforms  _waveforms= new Waveforms();
  protected Patterns   _patterns = new Patterns();
  protected OrderedMap _unknowns = null;
  protected List<String> _description = null;

  /**
   * Both dirty flags start true; clear() sets _dirty_Length back to true but sets _dirty_Data to
   * false.
   */
  protected boolean _dirty_Length = true;
  protected boolean _dirty_Data   = true;

  protected KeyValMap  _guruKeys = null;
  protected File       _file    = null;
  protected RiInfo     _info     = null;
  /**
   * Static, so one monitor is shared by every pattern instance and by every thread that reports
   * progress through the methods below.
   */
  private static RiProgressMon _progressMonitor = null;
  
  public abstract int[] getVectorIndexDeref();
  public abstract int   getVectorIndexDerefLength();
  public abstract int   getVectorIndexFromDerefNdx(int derefNdx);
  public abstract int   getDerefVecFromActualVec(int actualVecNdx);
  public abstract int   getDerefVecFromActualVec_LookNearLastKnown(int actualVecNdx);
  public abstract byte  getVectorEntry(int globalVecNdx, int signalNdx);
  public abstract void  modifyVectorEntry(int vecNdx, String signalName, byte newVal) throws ModifyException;
  public abstract void  modifyVectorEntry(int vecNdx, int pinPos, byte newVal) throws ModifyException;
  public abstract void  setVectorCommands(int globalVecNdx, String csv_cmds) throws ModifyException;
  public abstract void  modifyRepeatValue(int globalVecNdx, int newRptCnt) throws ModifyException;
  
  public abstract int getSignalCnt();
  public abstract String getSignalNameFor(int pinPos);
  public abstract String getPinNameFor(int pinPos);
  public abstract Map<String,Signal> getJtagSignals();
  public abstract int getPatternCnt();
  public abstract int getTotalVectorLength_repeats();
  public abstract int getTotalVectorLength_IncludingSkips();
  public abstract int getTotalVectorLength_FactoringOverSample();
  public abstract ArrayList<DigitalVector> createArrayRepresentation();
  
  /**
   * Any monitor that is already open is closed before it is replaced, so at most one monitor is
   * referenced at a time.
   */
  public static void progressMonitorCreate(Component parent, String msg, String note, int min, int max){
    if(_progressMonitor != null){
      _progressMonitor.close();
    }
    _progressMonitor = new RiProgressMon(parent, msg, note, min, max);
  }
  
  public static void progressMonitorClose(){
    if(_progressMonitor != null){
      _progressMonitor.close();
    }
    _progressMonitor = null;
  }
  
  /**
   * Returns at once when no monitor exists; otherwise the update is queued on the Swing event
   * thread, where a canceled monitor is closed instead of advanced.
   */
  public static void progressMonitorIncrementProgress(){
    if(_progressMonitor == null) return;

    // Update the monitor on the EventDispatchThread, since callers may run outside it.
    SwingUtilities.invokeLater(new Runnable(){
      public void run() {
        // Checked again because the shared monitor may have been closed and nulled between queuing
        // this task and running it.
        if(_progressMonitor == null) return;

        if(_progressMonitor.isCanceled()){
          progressMonitorClose();
        }else{
          _progressMonitor.incrProgress();
        }
      }
    });
  }
  
  public static void progressMonitorSetNote(final String note){
    if(_progressMonitor == null) return;

    // Update the monitor on the EventDispatchThread, since callers may run outside it.
    SwingUtilities.invokeLater(new Runnable(){
      public void run() {
        // Same re-check as in the increment method: the shared field may have become null before
        // this queued task runs.
        if(_progressMonitor == null) return;

        if(_progressMonitor.isCanceled()){
          progressMonitorClose();
        }else{
          _progressMonitor.setNote(note);
        }
      }
    });
  }

    
  //////////////////////////////////////////
  // 
  // Iterate over all vectors
  //
  //////////////////////////////////////////
  public abstract RiDigitalPatternVectorIterator vectorIterator();
  
  
  
  //////////////////////////////////////////
  // 
  // Getters & Setters
  // 
  //////////////////////////////////////////
  public abstract String getName();
  public abstract RiInfo  getInfo();
  public abstract List<String> getDescription();

  public abstract Signals getSignals();
  public abstract Timings getTimings();
  public abstract Waveforms getWaveforms();
  public abstract Patterns getPatterns();

  public abstract KeyValMap getGuruKeys();
  public abstract File   getFileSystemFile();
  public abstract void setGuruKeys(KeyValMap guruKeys);
  public abstract void setFileSystemFile(File file);
  
  //////////////////////////////////////////
  // 
  // initFrom Methods
  // 
  //////////////////////////////////////////

  public abstract void initFrom(RiDigitalPattern rdp, String[] selectedSignals);
  public abstract void initFrom(RiDigitalPattern rdp, PatternRange range);
  
  protected abstract void initFrom(Query query) throws GuruException, IOException;
  protected abstract void initFrom(String name) throws IOException;
  public abstract void mergeIn(RiDigitalPattern other);
  
  protected abstract void initFrom(CffReader din) throws IOException;
  protected abstract void initFrom(PatternSettings settings);
  protected abstract void initFrom(File file) throws IOException;
  
  
  //////////////////////////////////////////
  // 
  // CffStreamable Methods
  // 
  //////////////////////////////////////////
  public abstract Boolean cffStreamIn(CffReader din) throws IOException;
  public abstract void cffStreamOut(CffWriter dout) throws IOException;
  
  
  //////////////////////////////////////////
  // 
  // Custom Methods
  // 
  //////////////////////////////////////////
  
  protected void fireRepeatValueChanged(int globalVecNdx, int newRptCnt){
    // HashSet iterators are fail-fast, so a listener that adds or removes listeners from inside
    // its callback causes a ConcurrentModificationException on the next step of this loop.
    Iterator<RdpListener> iter = _listeners.iterator();
    while(iter.hasNext()){
      iter.next().rdpRepeatValueChanged(this, globalVecNdx, newRptCnt); 
    }
  }
  
  protected void fireCommandValueChanged(int globalVecNdx, String csv_cmds){
    Iterator<RdpListener> iter = _listeners.iterator();
    while(iter.hasNext()){
      iter.next().rdpCommandValueChanged(this, globalVecNdx, csv_cmds);
    }
  }
  
  protected void fireCleared(){
    Iterator<RdpListener> iter = _listeners.iterator();
    while(iter.hasNext()){
      iter.next().rdpCleared(this);
    }
  }
  
  protected void fireRdpChanged(){
    Iterator<RdpListener> iter = _listeners.iterator();
    while(iter.hasNext()){
      iter.next().rdpChanged(this);
    }
  }
  
	/**
	 * Closing the static monitor here ends progress reporting for every pattern, not just this
	 * one; the signal, timing, waveform, pattern, unknown, description and info fields are left
	 * unchanged.
	 */
	public void clear() {
		if(_progressMonitor != null){
		  _progressMonitor.close();
		  _progressMonitor = null;
		}
		_guruKeys = null;
		_file     = null;

		_dirty_Length = true;
		_dirty_Data = false;
	}
  
	/**
	 * Builds a one-line summary in which each section appears only when its field is non-null and
	 * non-empty, and each section starts with a space; a pattern holding only signals and a file
	 * gives " Signals=[...] File=[...]".
	 */
	public String toString(boolean showDetail) {
	  StringBuilder sb = new StringBuilder();
	  
		if (_signals	 != null && _signals.size() > 0)		 { sb.append(new StringBuilder(" Signals=[")	 .append(_signals	 ).append("]").toString()); }
    if (_timings   != null && _timings.size() > 0)    { sb.append(new StringBuilder(" Timings=[")   .append(_timings   ).append("]").toString()); }
    if (_waveforms != null && _waveforms.size() > 0)  { sb.append(new StringBuilder(" Waveforms=[") .append(_waveforms ).append("]").toString()); }
	  if (_patterns  != null && _patterns.size() > 0) {
	    if(showDetail){
	      sb.append(new StringBuilder(" Patterns=[") .append(_patterns.toString()).append("\n]").toString());
	    }else{
    		// Without detail, the pattern body is replaced by the subclass's total vector length
    		// that factors in over-sampling.
    		sb.append(new StringBuilder(" Pattern Length=").append(this.getTotalVectorLength_FactoringOverSample()).toString());
	    }
	  }
		if (_unknowns  != null && _unknowns.size() > 0)   { sb.append(new StringBuilder(" Unknowns=[") .append(_unknowns  ).append("]").toString()); }
		// Description lines are joined with ", " inside one bracket, so lines a and b give "
		// Descrip=[a, b]".
		if (_description != null && _description.size() > 0) {
  	  sb.append(" Descrip=[");
	    for(int i=0; i<_description.size(); i++){
	      if(i>0) sb.append(", ");
	      sb.append(_description.get(i));
	    }
      sb.append("]");
		}
		if (_guruKeys  != null && _guruKeys.size() > 0) { sb.append(new StringBuilder(" GuruKeys=[").append(_guruKeys).append("]").toString()); }
		if (_file      != null) { sb.append(new StringBuilder(" File=[").append(_file.getAbsolutePath()).append("]").toString()); }
		if (_info      != null && _info.size() > 0) { sb.append(new StringBuilder(" Info=[").append(_info).append("]").toString()); }
		return sb.toString();
	}
	
	/**
	 * The plain form uses the short summary, which prints the pattern length rather than the full
	 * pattern contents.
	 */
	public String toString() { return toString(false); }

}
