package ri.core.guruagent;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ri.core.cff.CffManifest;
import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.QuerySingle;
import ri.core.guru.StreamAndByteArray;
import ri.core.panel.Emit;
import ri.core.pipe.PipeClientTimeoutException;
import ri.core.pipe.RiProxyInfo;
import ri.core.util.Csv;

/**
 * Source_ class represents the "Source" or "From" side of the Guru agent
 * function. A single source with multiple destinations is supported.
 * */
public abstract class Source_ implements CffStreamable {
	protected KeyValPair _tagKeyCopied = null;
	private String _name = null;
	private String _type = null;
	protected String _location = null;
	protected String _locationMatchOn = null;
	private Map<String, Object> _proxyInfo = null;
	private boolean _proxyInfoInitialized = false;
	private Authenticator _authenticator = null;

	private ArrayList<String> _matchOnList = new ArrayList<String>();
	private boolean _ignoreCopiedFiles = true;
	private boolean _disableQueryingOfLocalKeys = false;
	protected boolean _disableTransfers = false;

	private boolean _deleteOnCopy = false;

	protected GuruAgentFunction _parent = null;
	private ArrayList<Destination> _destinations = new ArrayList<Destination>();
	private GuruMgr _guru = null;

	protected String _ADI_uniqueId = null;
	protected String _ADI_username = null;
	protected String _ADI_passwd = null;
	protected String _ADI_groupRid = null;

	protected boolean _expandManifests = false;
	protected boolean _copyOnlyCompleteManifests = true;

	/**
	 * Source_ constructor
	 * 
	 * @param parent
	 *            the Guru Agent parent
	 * @param din
	 *            CffReader where initialization data is obtained
	 */
	public Source_(GuruAgentFunction parent, CffReader din) throws IOException {
		_parent = parent;
		cffStreamIn(din);
	}

	/**
	 * startSourceActions shall be overridden as needed for source-specific
	 * functionality (as needed).
	 */
	protected void startSourceActions() {
	}

	/**
	 * typically this override will be overridden to get info from the returned
	 * response for use in the destination. The func may need to pay special
	 * attention to the "length" return keyword. In some cases it may be
	 * appropriate to eliminate details from the returned KVMap before returning
	 * up the stack.
	 * 
	 * @param kvm
	 * @throws GuruException
	 */
	protected void performSourceAction(KeyValMap kvm) throws GuruException {
		// Subclasses that handle key/value lists must override this. The default always throws.
		throw new GuruException(
				"performSourceAction(KeyValMap) not a valid call for class "
						+ getClass().getName());
	}

	/**
	 * Subclasses that handle GuruEntry lists must override this. The default always throws, and
	 * the caller only logs the error per entry.
	 */
	protected void performSourceAction(GuruEntry guruEntry) throws Exception {
		throw new Exception(
				"performSourceAction(GuruEntry) not a valid call for class "
						+ getClass().getName());
	}

	/**
	 * finishSourceActions shall be overridden as needed for source-specific
	 * functionality (as needed).
	 */
	protected void finishSourceActions() throws GuruException {
	}

	protected abstract String getSourceDescription();

	/**
	 * This method is called during information gathering time, before query is
	 * passed down to the Guru. It allows the source to adjust the list of keys
	 * sought for any additional keys that need to be included.
	 * 
	 * This method should append to the given list of needed keys as appropriate
	 * for the given override.
	 * 
	 * @param keySet
	 *            consists of a list of keys sought.
	 * 
	 * */
	protected abstract void addInNeededKeys(List<String> keySet);

	/**
	 * <br>
	 * Override for specific source type, typically this will return byte array
	 * of content, an stream for accessing the content (or Reader), and an
	 * optional boolean which if true indicates that more chunks are available.
	 * 
	 * <br>
	 * The expectation is the other side will request more chunks until they
	 * receive one with the lastContent bool set to false.
	 * 
	 * */
	protected abstract StreamAndByteArray getSourceStreamData() throws Exception;

	public boolean disableTransfers() {
		return _disableTransfers;
	}

	/**
	 * This method performs the query on the source as specified in constructor
	 * and copies any matching objects to the given destinations.
	 */
	public void execute() {
		setGuru(connectToSourceGuru());

		KvqList kvq = null;

		try {
			kvq = getKeyValsForSourceFiles(getGuru());
		} catch (Exception e) {
			// Every GuruException is dropped without logging, error code 102 included. Only other
			// exceptions produce the detailed dump below.
			if (e instanceof GuruException) {
				GuruException ge = (GuruException) e;
				if (ge.getGuruErrorCode() == 102) {
					// this is ok, no need to print a warning
				}
			} else {
				log(1,
						"--------------------------------------------------------");
				log(1, "GuruAgent: Source. (During initial retrieve of key/values): "
						+ e);
				log(1,
						"     (fyi, number of items to retrieve= "
								+ (kvq == null ? 0 : kvq.size()) + ")");
				StringWriter swriter = new java.io.StringWriter();
				PrintWriter pwriter = new java.io.PrintWriter(swriter);
				e.printStackTrace(pwriter);
				pwriter.close();
				log(1, swriter.toString());
				Logger.instance().out(1, "KvqResponse=[" + kvq + "]", false);
				log(1,
						"--------------------------------------------------------");
			}
		}
		int cnt = (kvq == null) ? 0 : kvq.size();
		if (cnt == 0) {
			log(2, "No source files found");
		} else {
			log(2, "Found " + cnt + " source file(s)...");
		}
		// A failed or empty query still goes through fetchAndSendTheList, so startSourceActions
		// and finishSourceActions are called on every run.
		fetchAndSendTheList(kvq);
	}

	/**
	 * Performs the source action on each entry of the given list, reconnecting
	 * to the source Guru and repeating the entry when a pipe timeout occurs.
	 * 
	 * @param kvq
	 */
	protected void fetchAndSendTheList(KvqList kvq) {
		int len = (kvq == null) ? 0 : kvq.size();
		boolean redo = false;
		int MAX_SEQUENTIAL_RECONNECT_ATTEMPTS = 3;
		int attemptCnt = 0;
		startSourceActions();
		Emit.out("Found " + len + " source items.");

		// The loop keeps running past the last index while redo is set, so a timeout on the final
		// entry is still retried. A failed entry is repeated by stepping i back by one. For
		// example, a timeout at i=4 arrives here as i=5 and is reset to 4.
		for (int i = 0; (i < len || redo) && _parent.keepGoing(); ++i) {
			if (redo) {
				redo = false;
				--i;
				if (i < 0) {
					i = 0;
				}
				++attemptCnt;
				// attemptCnt counts only consecutive repeats and is reset by any iteration that is
				// not a redo. After three repeats of the same entry in a row, the whole agent is
				// told to stop and finishSourceActions is skipped.
				if (attemptCnt > MAX_SEQUENTIAL_RECONNECT_ATTEMPTS) {
					log(1, "Failed to Reconnected with Guru.");
					_parent.keepGoing(false);
					return;
				}
				log(2, "Repeating last transaction");
			} else {
				attemptCnt = 0;
			}
			KeyValMap kvm = kvq.getMap(i);
			// With no Guru handle, every entry is reported as aborted, but the loop still runs to
			// the end.
			if (getGuru() == null) {
				log(1, getSourceDescription()
						+ " unable to get handle on Source guru. Processing of ["
						+ kvm.toStringAbbrev() + "] Aborted.");
			} else {
				try {
					performSourceAction(kvm);
				} catch (GuruException e) {
					log(1, "Error Retrieving file [" + kvm.toStringAbbrev()
							+ "]: ");
					Exception orige = e.getOriginalException();
					if (orige != null
							&& orige instanceof PipeClientTimeoutException) {
						// Only a pipe timeout wrapped in the GuruException triggers a reconnect
						// and repeat. Any other error is logged and processing moves on to the
						// next entry.
						redo = reconnectToSourceGuru();
					}
				}
			}
		}
		try {
			finishSourceActions();
		} catch (GuruException e) {
			log(1, "Error finishing up: " + e.getGuruErrorMsg());
			e.printStackTrace();
		}
	}
	
	/**
	 * This method walks through the given list of GuruEntries and performs the source action
	 * needed.
	 * @param guruEntries is a list of matching Guru Entries to this source.
	 */
	protected void fetchAndSendTheList( HashMap<String, GuruEntry> guruEntries ) {
		int gLen = (guruEntries == null) ? 0 : guruEntries.size();
		startSourceActions();
		Emit.out("Found " + gLen + " guru entry type source items.");
		Iterator<String> iter = (guruEntries == null) ? Collections.<String> emptyIterator()
				: guruEntries.keySet().iterator();
		Object cid = null;
		while( iter.hasNext() && _parent.keepGoing() ) {
			try {
				// cid is assigned before the lookup, so the log names the entry that failed. A
				// failure on one entry does not stop the loop.
				cid = iter.next();
				GuruEntry guruEntry = guruEntries.get(cid);
				performSourceAction(guruEntry);
			} catch (Exception e) {
				log(1, "Error Retrieving entry [" + cid + "]: ");
			}
		}
		try {
			finishSourceActions();
		} catch (GuruException e) {
			log(1, "Error finishing up: " + e.getGuruErrorMsg());
			e.printStackTrace();
		}
	}

	/**
	 * This method writes given byteData to the available destinations.
	 * 
	 * @param byteData
	 *            raw byte array to be written to destinations
	 * @param kvm
	 *            containing key value map used for destination selection
	 * 
	 * @return boolean false if errors occurred writing to one or more
	 *         destinations.
	 */
	protected boolean sendOutTheData(byte[] byteData, byte[] guruAttributes,
			KeyValMap kvm) {
		// false here means nothing was sent, not that a write failed.
		if (disableTransfers()) {
			return false;
		}
		boolean allSentOk = true;
		int destCnt = getDestinationsCnt();
		// keepGoing is checked before every destination. A stop request leaves later destinations
		// unwritten, and the method still returns true if no write failed.
		for (int i = 0; i < destCnt && keepGoing(); ++i) {
			Destination dest = getDestination(i);
			// The existence check is per destination, so an entry can be copied to some
			// destinations and skipped at others.
			if (dest.isAlreadyExisting(kvm)) {
				log(2, "Already exists. No copy of: [" + kvm.toStringAbbrev()
						+ "]\n" + "    To " + dest.getType() + "["
						+ dest.getLocation() + "]");
			} else {
				try {
					dest.writeOut(byteData, guruAttributes, kvm);
				} catch (Exception e) {
					allSentOk = false;
					log(1, "Write Error: Source [" + getName()
							+ "] unable to write [" + kvm.toStringAbbrev()
							+ "] to destination [" + dest.getName()
							+ "] because: " + e);
				}
			}
		}
		return allSentOk;
	}
	
	/**
	 * This method writes given byteData to the available destinations.
	 * 
	 * @param guruEntry
	 *            object to be written to destinations.
	 * 
	 * @return boolean false if errors occurred writing to one or more
	 *         destinations.
	 */
	protected boolean sendOutTheData( GuruEntry guruEntry ) {
		if (disableTransfers()) {
			return false;
		}
		boolean allSentOk = true;
		int destCnt = getDestinationsCnt();
		for (int i = 0; i < destCnt && keepGoing(); ++i) {
			Destination dest = getDestination(i);
			if (dest.isAlreadyExisting(guruEntry)) {
				log(2, "Already exists. No copy of: [" + guruEntry + "]\n" + "    To " + dest.getType() + "["
						+ dest.getLocation() + "]");
			} else {
				// The temporary name wraps the Cid in dollar signs, for example Cid "abc" gives
				// "$abc$".
				String tempFilename = "$" + guruEntry.getCid() + "$";
				try {
					dest.writeOut(guruEntry.getObj(), guruEntry.getKeys(), tempFilename);
				} catch (Exception e) {
					allSentOk = false;
					log(1, "Write Error: Source [" + getName()
							+ "] unable to write [" + guruEntry
							+ "] to destination [" + dest.getName()
							+ "] because: " + e);
				}
			}
		}
		return allSentOk;
	}

	/**
	 * This method writes given byteData to the available destinations.
	 * 
	 * @param byteData
	 *            raw byte array to be written to destinations
	 * @param filename
	 *            used for naming the destination files
	 * 
	 * @return boolean false if errors occurred writing to one or more
	 *         destinations.
	 */
	protected boolean sendOutTheData(byte[] byteData, byte[] guruAttributes,
			String filename) {
		if (disableTransfers()) {
			return false;
		}
		boolean allSentOk = true;
		int destCnt = getDestinationsCnt();
		for (int i = 0; i < destCnt && keepGoing(); ++i) {
			Destination dest = getDestination(i);
			try {
				dest.writeOut(byteData, guruAttributes, filename);
			} catch (Exception e) {
				allSentOk = false;
				log(1, "Write Error: Source [" + getName()
						+ "] unable to write [" + filename
						+ "] to destination [" + dest.getName() + "] because: "
						+ e);
			}
		}
		return allSentOk;
	}

	/**
	 * This method writes the source stream data to the available destinations.
	 * 
	 * @param kvm
	 *            containing key value map used for destination selection
	 * 
	 * @return boolean false if errors occurred writing to one or more
	 *         destinations.
	 */
	protected boolean sendOutTheData(KeyValMap kvm) {
		if (disableTransfers()) {
			return false;
		}
		boolean allSentOk = true;
		int destCnt = getDestinationsCnt();
		for (int i = 0; i < destCnt && keepGoing(); ++i) {
			Destination dest = getDestination(i);
			if (dest.isAlreadyExisting(kvm)) {
				log(2, "Already exists. No copy of: [" + kvm.toStringAbbrev()
						+ "]\n" + "    To " + dest.getType() + "["
						+ dest.getLocation() + "]");
			} else {
				StreamAndByteArray sba = null;
				try {
					// A fresh stream is requested for every destination, because a stream can be
					// read only once.
					sba = getSourceStreamData();
					dest.writeOut(sba, kvm);
				} catch (Exception e) {
					allSentOk = false;
					log(1, "Write Error: Source [" + getName()
							+ "] unable to write [" + kvm.toStringAbbrev()
							+ "] to destination [" + dest.getName()
							+ "] because: " + e);
				} finally {
					try {
						sba.closeStream();
					} catch (Exception ee) {
					}
				}
			}
		}
		return allSentOk;
	}

	/**
	 * This method can be overridden to add or change tagging mechanism. For
	 * example, to add query informaiton or rename element.
	 * 
	 * 
	 * @param kvm
	 */
	protected void tagSourceFilesAsSuccessfullyCopied(KeyValMap kvm) {
		// The tag is set before the entry is deleted. Setting it afterwards would target an entry
		// that no longer exists.
		setCopiedTagFor(getGuru(), kvm);
		deleteFromSource(getGuru(), kvm);
	}
	
	/**
	 * This method be overridden by subclass to tag a guru object as having been successfully copied.
	 * @param guruEntry
	 */
	protected void tagSourceFilesAsSuccessfullyCopied(GuruEntry guruEntry) {
		
	}

	public void reinitProxyInfo() {
		proxyChanged();
	}

	/**
	 * This method should be overridden to get informed of any connectivity or
	 * authentication requirement changes.
	 * 
	 */
	public void proxyChanged() {
		// Clearing both fields makes the next connectToSourceGuru apply the proxy settings again.
		_authenticator = null;
		_proxyInfoInitialized = false;
	}

	protected int getDestinationsCnt() {
		return _destinations.size();
	}

	protected Destination getDestination(int which) {
		return _destinations.get(which);
	}

	protected String getName() {
		return _name;
	}

	public boolean keepGoing() {
		return _parent.keepGoing();
	}

	public GuruAgentFunction getParent() {
		return _parent;
	}

	protected void setDestChangeFileExt(String ext) {
		int cnt = getDestinationsCnt();
		for (int i = 0; i < cnt; ++i) {
			getDestination(i).changeFileExt(ext);
		}
	}

	protected int getMatchOnCriteriaCnt() {
		return _matchOnList.size();
	}

	protected String getMatchOnCriteria(int which) {
		// Null list elements are returned as null, so callers skip that criterion.
		Object ob = _matchOnList.get(which);
		return (ob == null) ? null : ob.toString();
	}

	/**
	 * <br>
	 * Adds the exclusion of already copied entries to the match criteria as
	 * passed in via the specs parameter "MatchOn", when so configured.
	 * 
	 * */
	private String getCompleteSourceQueryString(String matchOn) {
		if (matchOn == null) {
			return null;
		}
		if (_tagKeyCopied != null && _ignoreCopiedFiles) {
			// Adds a negated tag term so the Guru excludes entries that were already copied. For
			// example, "a=1" becomes "a=1,!" followed by the tag's string form.
			return matchOn + ",!" + _tagKeyCopied;
		} else {
			return matchOn;
		}
	}

	/**
	 * Decides whether an entry is still eligible once it is known to carry the copied tag. When
	 * the configured tag has no key, its value is used as the key, and the same is done for the
	 * entry's pair. The entry is skipped when the keys match and the configured tag has no value,
	 * or when the entry's tag value is non-empty. It is kept when the tag is absent, when the tag
	 * has no value, or when the value is empty.
	 */
	private boolean useThisOne(KeyValMap kvm) {
		if (kvm == null) {
			return false;
		}
		if (_ignoreCopiedFiles && _tagKeyCopied != null)
		{
			String tagKey = _tagKeyCopied.getKey();
			String tagVal = _tagKeyCopied.getVal();
			if (tagKey == null) {
				tagKey = tagVal;
				tagVal = null;
			}
			KeyValPair kvp = kvm.get(tagKey);
			if (kvp == null) {
				return true;
			}
			String itemKey = kvp.getKey();
			String itemVal = kvp.getVal();
			if (itemKey == null) {
				itemKey = itemVal;
				itemVal = null;
			}
			if (itemKey == null && itemVal == null) {
				return true;
			}
			if (tagKey.equalsIgnoreCase(itemKey) && tagVal == null) {
				return false;
			} else if (itemVal == null) {
				return true;
			} else if (itemVal.length() > 0) {
				return false;
			}
		}
		return true;
	}

	public Map<String, Object> getProxyInfo() {
		return _proxyInfo;
	}

	protected void setProxyInfoFrom(Map<String, Object> proxyInfo) {
		// Proxy settings are applied only once, until proxyChanged clears the flag.
		if (_proxyInfoInitialized) {
			return;
		}
		_authenticator = RiProxyInfo.setProxyInfoFrom(proxyInfo);
		_proxyInfoInitialized = true;
	}

	private KvqList getKeyValsForSourceFiles(GuruMgr guru) throws GuruException {
		KvqList completeList = new KvqList();
		KvqList matchingEntries = null;
		ArrayList<String> entriesFromManifests = null;
		GuruException s = null;
		int matchOnCnt = getMatchOnCriteriaCnt();
		CffManifest manifest = null; // only load manifest if/when we need to.
		for (int matchOnNdx = 0; matchOnNdx < matchOnCnt; ++matchOnNdx) // allow
																			// this
																			// processing
																			// to
																			// happen
																			// for
																			// each
																			// matchOn
																			// criteria
		{
			String matchOn = getMatchOnCriteria(matchOnNdx);
			if (matchOn != null) {
				int destCnt = getDestinationsCnt();
				List<String> neededKeys = new ArrayList<String>();
				for (int i = 0; i < destCnt; ++i) {
					getDestination(i).addInRequiredKeys(neededKeys);
				}
				// These system keys are always requested, whatever the destinations ask for. Cid
				// is needed for tagging, deleting and manifest expansion. Manifest is needed to
				// decide whether an entry gets expanded.
				if (!neededKeys.contains("ri.sys.Cid")) {
					neededKeys.add("ri.sys.Cid");
				}
				if (!neededKeys.contains("ri.sys.Name")) {
					neededKeys.add("ri.sys.Name");
				}
				if (!neededKeys.contains("ri.sys.Manifest")) {
					neededKeys.add("ri.sys.Manifest");
				}
				// When the configured tag has no key, its value acts as the key, matching how
				// useThisOne reads it.
				if (_tagKeyCopied != null
						&& !neededKeys.contains(_tagKeyCopied.getKey())) {
					String tagKey = _tagKeyCopied.getKey();
					if (tagKey == null) {
						tagKey = _tagKeyCopied.getVal();
					}
					if (tagKey != null) {
						neededKeys.add(tagKey);
					}
				}
				addInNeededKeys(neededKeys);

				String matchCriteria = getCompleteSourceQueryString(matchOn);
				Query query = new Query(matchCriteria, 0);

				matchingEntries = null;

				try {
					if (guru != null) {
						matchingEntries = guru.keyValuesQuery(query, neededKeys);
					}
				} catch (GuruException e) {
					System.out.println("Source_ Exception in keyValuesQuery: "
							+ e);
				}

				matchingEntries = cleanUpGuruResponseList(guru, matchingEntries, matchOnNdx);
				if (_expandManifests) {
					int entriesCnt = (matchingEntries == null) ? 0
							: matchingEntries.size();
					for (int i = 0; i < entriesCnt; ++i) {
						KeyValMap entry = matchingEntries.getMap(i);
						String manifestVal = entry.getValFor("ri.sys.Manifest");
						if (manifestVal != null
								&& manifestVal.equalsIgnoreCase("true")) {
							// The manifest reader is created only when the first manifest entry is
							// met. It is then reused for every later entry and criterion in this
							// pass.
							if (manifest == null) {
								manifest = new CffManifest(guru);
							}
							doExpandManifestOn(guru, manifest, entry,
									completeList, neededKeys);
						} else {
							// When manifests are expanded, the manifest entry itself is replaced
							// by its members. Only non-manifest entries are added directly.
							completeList.add(entry);
						}
					}
				} else if (matchingEntries != null) {
					completeList.addAll(matchingEntries);
				}
			}
		}
		return completeList;
	}

	private void doExpandManifestOn(GuruMgr guru, CffManifest manifest,
			KeyValMap entry, KvqList completeList, List<String> neededKeys) {
		// manifest needs to be read.
		manifest.setVerbose(true);
		// A null set is passed when only complete manifests are copied. Otherwise missing members
		// are collected so they can be logged below.
		HashSet<String> missing = (_copyOnlyCompleteManifests) ? null
				: new HashSet<String>();
		ArrayList<String> manifestCids = null;
		String cid = entry.getValFor("ri.sys.Cid");
		try {
			manifestCids = manifest.getCompleteListFor(new Query(
					"ri.sys.Cid" + "=" + cid), missing);
			if (missing != null && missing.size() > 0) {
				log(1, "Missing " + missing.size() + " entries: "
						+ Csv.toCsv(missing));
			}
			int cidCnt = (manifestCids == null) ? 0 : manifestCids.size();
			for (int cidNdx = 0; cidNdx < cidCnt; ++cidNdx) {
				String memberCid = manifestCids.get(cidNdx);
				// Each member is fetched on its own by Cid, so it carries the same needed keys as
				// the top-level entries.
				KvqList listOfOne = guru
						.keyValuesQuery(new Query(
								"ri.sys.Cid" + "=" + memberCid),
								neededKeys);
				if (listOfOne != null && listOfOne.size() > 0) {
					completeList.add(listOfOne.getMap(0));
				} else {
					log(1, "Internal Error: unable to fetch a cid known to exist: "
							+ memberCid + ". In manifest: [" + entry + ']');
				}
			}
		} catch (Exception e) {
			log(1, "Unable to copy entry containing manifest: [" + entry + "]");
		}
	}

	/**
	 * <br>
	 * Overridable method, allows subclass to filter down the list of items, pop
	 * in differently names keys, change the mask or whatever.
	 * 
	 * */
	protected KvqList cleanUpGuruResponseList(GuruMgr guru, KvqList matchingKeys, int matchOnNdx) {
		if (matchingKeys == null) {
			return matchingKeys;
		} else if (_disableQueryingOfLocalKeys) {
			int len = matchingKeys.size();
			KvqList cleanList = new KvqList();
			for (int i = 0; i < len; ++i) {
				KeyValMap entry = matchingKeys.getMap(i);
				boolean useIt = useThisOne(entry);
				if (useIt) {
					cleanList.add(entry);
				}
			}
			return cleanList;
		} else {
			return matchingKeys;
		}
	}

	/**
	 * This function is called to set the configured copied tag on the source
	 * file indicating that it has been transferred to its destination.
	 * 
	 * 
	 */
	protected void setCopiedTagFor(GuruMgr guru, KeyValMap kvm) {
		if (_tagKeyCopied == null) {
			return; // configured not to do this.
		}
		if (kvm == null) {
			return; // not a valid entry, should not happen.
		}

		String cid = kvm.getValFor("ri.sys.Cid");
		// Without a Cid there is nothing to address, so no tag is written.
		if (cid == null || cid.length() == 0) {
			return;
		}
		try {
			guru.keySet(new QuerySingle(cid), new KeyValMap(_tagKeyCopied));
		} catch (Exception e) {
			log(1, "Unable to set Copied tag for [" + kvm.toStringAbbrev()
					+ "] because: " + e);
		}
	}

	/**
	 * This function removes a source file after it has been copied to
	 * destination.
	 * 
	 */
	protected void deleteFromSource(GuruMgr guru, KeyValMap kvm) {
		if (!_deleteOnCopy) {
			return; // configured not to delete files
		}
		String cid = kvm.getValFor("ri.sys.Cid");
		log(2, "Deleting From Source CID=" + cid);

		// Deletion needs the Cid. An entry without one is logged and left in place.
		if (cid == null) {
			log(1,
					"File [" + kvm
							+ "] not deleted. No CID found");
			return;
		}
		try {
			guru.objDelete(new QuerySingle(cid));
		} catch (GuruException e) {
			log(1, "Error Deleting [" + kvm + "]: " + e);
		}
	}

	protected void log(int level, String s) {
		Logger.instance().out(level, s);
	}

	public void closeDests() {
		int destCnt = _destinations.size();
		for (int i = 0; i < destCnt; i++) {
			(_destinations.get(i)).close();
		}
	}

	public void close() {
	}

	public void addDest(Destination fcd) {
		_destinations.add(fcd);
	}

	protected GuruMgr getGuru() {
		return _guru;
	}

	private void setGuru(GuruMgr guru) {
		_guru = guru;
	}

	private GuruMgr connectToSourceGuru() {
		if (!_proxyInfoInitialized) {
			this.setProxyInfoFrom(getProxyInfo());
		}
		GuruMgr guru = null;
		// A null location means the local Guru.
		String loc = (_location == null) ? "local" : _location.toLowerCase();

		// Empty, "local..." and loopback locations use the in-process local hookup rather than a
		// network connection.
		if (loc.length() == 0 || loc.startsWith("local")
				|| loc.startsWith("127.0.0.1")) {
			guru = GuruAccess.localHookup(true);
			if (guru != null) {
				guru.setSuperUserMode(true);
			}
		} else {
			int pos = loc.indexOf(':');
			if (pos < 0) {
				// Without a port, 50000 is appended, for example "host" becomes "host:50000".
				loc += ":" + 50000;
			}
			try {
				guru = GuruAccess.instance(loc);
				if (guru != null) {
					guru.setSuperUserMode(true);
				} // else don't use a bad guru
			} catch (Exception e) {
				log(1, "Unable to connect to source Guru: [" + _location
						+ "] because: " + e);
			}
		}
		return guru;
	}

	private boolean reconnectToSourceGuru() {
		boolean connected = false;
		// The old connection is closed before a new one is made, so the next connect does not pick
		// up the timed-out one.
		closeSourceGuru();
		log(3, ">>  Closed Source Guru. Reconnect...");
		try {

			setGuru(connectToSourceGuru());

			if (checkSourceGuruConnected()) {
				connected = true;
			}
			log(3, ">>  Reconnected. Checking... Result=" + connected);
		} catch (Exception ex) {
			log(1, "Failed to reconnect to Guru because: " + ex);
			// leave connected to false
		}
		return true; // always true ....
	}

	private boolean checkSourceGuruConnected() {
		String loc = (_location == null) ? "127.0.0.1:50010"
				: _location.toLowerCase();
		if (loc.length() == 0 || loc.startsWith("local")) {
			loc = "127.0.0.1:50010";
		}
		int pos = loc.indexOf(':');
		if (pos < 0) {
			loc += ":" + 50000;
		}
		if (GuruAccess.isGuruOpen(loc)) {
			return true;
		} else {
			return false;
		}
	}

	private void closeSourceGuru() {
		String loc = (_location == null) ? "127.0.0.1:50010"
				: _location.toLowerCase();
		if (loc.length() == 0 || loc.startsWith("local")) {
			loc = "127.0.0.1:50010";
		}
		int pos = loc.indexOf(':');
		if (pos < 0) {
			loc += ":" + 50000;
		}
		GuruAccess.close(loc);
	}

	public String getSourceName() {
		return _name;
	}

	/**
	 * Returns TRUE only for a null reader. After reading a stream it returns null.
	 */
	public Boolean cffStreamIn(CffReader din) throws IOException {
		if (din == null) {
			return Boolean.TRUE;
		} else {
			OrderedMap map;

			// Each record is one key and value, taken from the first element of the map. When that
			// element has no key, its value is used as the key.
			while (din.ready()) {
				map = din.readAsOrderedMap(true);
				if (map == null) {
					// A null record stops reading, and any records after it are ignored.
					return null;
				}
				if (map.size() > 0) {
					Object ob = map.getKeyAt(0);
					if (ob == null) {
						ob = map.getValueAt(0);
					}
					String key = (ob == null) ? null : ob.toString().trim();

					ob = map.getValueAt(0);
					String val = (ob == null) ? null : ob.toString().trim();
					if (key == null) {
						; // ignore
					} else if (key.equalsIgnoreCase("NAME")) {
						_name = val;
					} else if (key.equalsIgnoreCase("TYPE")) {
						_type = val;
					} else if (key.equalsIgnoreCase("LOCATION")) {
						_location = val;
					} else if (key.equalsIgnoreCase("LOCATIONMATCHON")) {
						_locationMatchOn = val;
					} else if (key.equalsIgnoreCase("PROXYINFO")) {
						// The whole record is kept as the proxy settings, not just its first
						// value.
						_proxyInfo = map;
					} else if (key.equalsIgnoreCase("MATCHON")) {
						// MatchOn keeps the full record text after the key. Every '|' is turned
						// into char 30 by parseMatchOn, and showMatchOn turns it back for display.
						// For example "a=1|a=2" is stored with char 30 in place of the bar.
						_matchOnList.add(parseMatchOn(map.toString(1))); // this
																			// would
																			// be
																			// the
																			// string
																			// without
																			// the
																			// key
																			// 'MatchOn'

					} else if (key.equalsIgnoreCase("COPIEDTAG")) {
						// The copied tag is parsed from its single value, so it may have a key, a
						// value, or both.
						_tagKeyCopied = new KeyValPair(val);
					} else if (key.equalsIgnoreCase("STDFTIMEOUT_MSEC")) {
						; // no longer used, ignored
					} else if (key.equalsIgnoreCase("IGNORECOPIEDFILES")) {
						// IGNORECOPIEDFILES, expandManifests and copyOnlyCompleteManifests default
						// to true when the value is unclear. The other flags default to false.
						_ignoreCopiedFiles = GuruAgentFunction
								.checkIfRepresentsTrue(val, true);
					} else if (key.equalsIgnoreCase("IGNOREINVALIDFILES")) {
						; // no longer used, ignored
					} else if (key.equalsIgnoreCase("DISABLEQUERYINGOFLOCALKEYS")) {
						_disableQueryingOfLocalKeys = GuruAgentFunction
								.checkIfRepresentsTrue(val, false);
					} else if (key.equalsIgnoreCase("DELETEONCOPY")) {
						_deleteOnCopy = GuruAgentFunction.checkIfRepresentsTrue(val, false);
					} else if (key.equalsIgnoreCase("DISABLETRANSFERS")) {
						_disableTransfers = GuruAgentFunction
								.checkIfRepresentsTrue(val, false);
					} else if (key.equalsIgnoreCase("expandManifests")) {
						_expandManifests = GuruAgentFunction
								.checkIfRepresentsTrue(val, true);
					} else if (key
							.equalsIgnoreCase("copyOnlyCompleteManifests")) {
						_copyOnlyCompleteManifests = GuruAgentFunction
								.checkIfRepresentsTrue(val, true);
					} else if (key.equalsIgnoreCase("UNIQUEID")) { // for use
																	// with ADI
																	// source
																	// only
						_ADI_uniqueId = val;
					} else if (key.equalsIgnoreCase("USERNAME")) {
						_ADI_username = val;
					} else if (key.equalsIgnoreCase("PASSWD")) {
						_ADI_passwd = val;
					} else if (key.equalsIgnoreCase("GROUPRID")) {
						_ADI_groupRid = val;
					}
				}
			}
		}
		return null;
	}

	public void cffStreamOut(CffWriter dout) throws IOException {
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (_name != null) {
			sb.append("name=").append(_name);
		}
		if (_type != null) {
			sb.append(",type=").append(_type);
		}
		if (_location != null) {
			sb.append(",location=").append(_location);
		}
		if (_locationMatchOn != null) {
			sb.append(",locationMatchOn=").append(_locationMatchOn);
		}
		if (_proxyInfo != null) {
			sb.append(",proxy=[").append(_proxyInfo).append(']');
		}
		int matchOnCnt = getMatchOnCriteriaCnt();
		for (int i = 0; i < matchOnCnt; ++i) {
			sb.append(",matchOn=[")
					.append(showMatchOn(getMatchOnCriteria(i) // the list
							// concatenated
							// into a string
							)).append(']');
		}

		if (_tagKeyCopied != null) {
			sb.append(",CopiedTag=[").append(_tagKeyCopied).append(']');
		}
		sb.append(",ignoreCopiedFiles=").append(_ignoreCopiedFiles);
		sb.append(",expandManifests=").append(_expandManifests);
		sb.append(",copyOnlyCompleteManifests=").append(
				_copyOnlyCompleteManifests);
		sb.append(",disableQueryingOfLocalKeys=").append(
				_disableQueryingOfLocalKeys);
		sb.append(",disableTransfers=").append(_disableTransfers);
		sb.append(",delete=").append(_deleteOnCopy);

		if (_ADI_uniqueId != null) {
			sb.append(",uniqueId=[").append(_ADI_uniqueId).append(']');
		}

		if (_ADI_username != null) {
			sb.append(",username=[").append(_ADI_username).append(']');
		}

		// The password is masked so it never appears in logs that print this object.
		if (_ADI_passwd != null) {
			sb.append(",passwd=[").append("****").append(']');
		}

		if (_ADI_groupRid != null) {
			sb.append(",groupRid=[").append(_ADI_groupRid).append(']');
		}
		return sb.toString();
	}

	private void sleep(int mSec) {
		try {
			Thread.sleep(mSec);
		} catch (Exception e) {
		}
	}

	private static String showMatchOn(String s) {
		if (s == null)
			return s;
		char or = (char) 30;
		int len = s.length();
		boolean found = false;
		for (int i = 0; i < len && !found; ++i) {
			if (s.charAt(i) == or)
				found = true;
		}
		if (!found)
			return s;
		StringBuffer sb = new StringBuffer(s);
		for (int i = 0; i < len; ++i) {
			if (sb.charAt(i) == or)
				sb.setCharAt(i, '|');
		}
		return sb.toString();
	}

	private static String parseMatchOn(String s) {
		if (s == null)
			return s;
		char or = (char) 30;
		int len = s.length();
		boolean found = false;
		for (int i = 0; i < len && !found; ++i) {
			if (s.charAt(i) == '|')
				found = true;
		}
		if (!found)
			return s;
		StringBuffer sb = new StringBuffer(s);
		for (int i = 0; i < len; ++i) {
			if (sb.charAt(i) == '|')
				sb.setCharAt(i, or);
		}
		return sb.toString();
	}
}
