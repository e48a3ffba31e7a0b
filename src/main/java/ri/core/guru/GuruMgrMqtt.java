package ri.core.guru;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmBytesReceiver;
import ri.core.pipe.PipeClient;
import ri.core.pipe.Pkt;
import ri.core.riri.Ripload;
import ri.core.riri.RiriApp;

import pelvono.portal.PelvonoAppPortal;
import pelvono.portal.PelvonoMqttConnector;
import pelvono.sm.SystemMessage;

public class GuruMgrMqtt extends GuruMgr{

	private SystemMessage _sm;
	private PelvonoAppPortal clientPortal = null;		// This client's portal into the MQTT world
	private String _guruChannel = "guru";        // Should get from config file
	
	
	public void openConnection(GuruConnectInfo ip, HashMap<String, String> args) {
		// called once the guru details are known and in agent.propeties
		// convert to pelvono MQTT details calls its initialization routine
		args.put("ip", ip.toString());
		setGuruConnectInfo(ip);
        // Create an pelvono app to provide portal connection services
		String myUUID = PelvonoMqttConnector.shortUUID('T');  //  Gets a simple short unique ID for this client
		args.put("subscribe", myUUID + "/#");
        args.put("logSm", "true");
		clientPortal = new PelvonoAppPortal(args) {
	        @Override
	        public void passSmToApp(SystemMessage msg) {
	            // To be overridden by application, this routine will be passed all received messages meant
	            // for this client.
	            GuruMgrMqtt.this._sm = msg;   
	        }
	    };
        clientPortal._channel = myUUID;   //  NOTE:  if not login required, which sets this, we must set here.      	
	}
	
	private String queryScope(){
		String tmp = getGuruScope();
		if(tmp.contains("ALL"))
			return "all";
		else if(tmp.contains("REMOTE"))
			return "update";
		else if(tmp.contains("LOCAL"))
			return "local";
		else
			// TODO: throw some exception
			return "local";
	}
	
	@Override
	public PipeClient getPipeClient() {
		
		return null;
	}

	@Override
	public void tellGuruToClose() {
		
		clientPortal.close();
		
	}

	@Override
	public String getPipeClientName() {
		
		return "mqtt";
	}

	@Override
	public KeyValMap getPipeConnectionInfo() {
		// called by riri app to get info about the guru connection

		KeyValMap auth = new KeyValMap();
		auth.put("NAME","pelvono");
		auth.put("GURUID",clientPortal._channel);
		auth.put("USERNAME","sample labs");		
		
		return auth;
	}
	@Override
	public void registerRiriApp(RiriApp app, String buttonText) {
		// do nothing... not needed for pelvono overlay
	}

	@Override
	public void registerRiriApp(RiriApp app, String buttonText, boolean sendIt) {
		// do nothing... not needed for pelvono overlay
		
	}

	@Override
	public void registerSmBytesReceiver(SmBytesReceiver app, String buttonText, boolean sendIt) {
		// do nothing... not needed for pelvono overlay
		
	}

	@Override
	public void unregisterRiriApp(RiriApp app) {
		// do nothing... not needed for pelvono overlay
		
	}

	@Override
	public boolean isGuruOpen() {
		
		return true;
	}

	@Override
	public void setRiriAppButtonText(String butnText) throws GuruException {
		// not needed for pelvono overlay
		
	}

	@Override
	public List userChange(KeyValMap attribs) throws GuruException {
		
		return null;
	}

	@Override
	public KeyValPair attributeQuery(String key) throws GuruException {
		if(key.equalsIgnoreCase("GURUID"))
			return new KeyValPair("GURUID", clientPortal.getCellId());
		return null;
	}

	@Override
	public void attributeSet(KeyValPair attribs) throws GuruException {
		// ignore for now... 
		
	}

	@Override
	public String attributesForObject(Query key) throws GuruException {
		System.out.println("not implemented KA1");
		return null;
	}

	@Override
	public Ripload attributesForObjectAsPayload(Query key) throws GuruException {
		System.out.println("not implemented KA2");
		return null;
	}

	@Override
	public List attributesForObjectAsList(Query query) throws GuruException {
		String syncId = null;  // use this for async messaging, will wake up the correct thread on return
		SystemMessage sm = new SystemMessage(_guruChannel, "action", syncId, clientPortal._channel);
		sm.getPayload().startOmap("KA");
		sm.getPayload().put("query");
		sm.add(query.getAsHashMap()); //  Now the query map
		sm.getPayload().put("sort", "last");
		sm.getPayload().end();

		// We can send a SM (simple or async), or send a sync SM with blocking read for a paired/synchronous reply.
		// In this case, do the synchronous send and wait until reply arrives.
		byte[][] ret = null;
		sm.setTimeOutSecs(30);  // 30 secs is more than long enough for a query response
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, syncId);
		if (reply != null) {
			if (reply.isError()) {
                // if fail say so
                return null;
            }
			reply.rewind(); // always rewind on create, on send, and on receive before extracting data
			HashMap<String, String> attrs = (HashMap<String, String>)reply._payload.getOmap().toMap();
			ArrayList<String> rtn = new ArrayList<String>();//  list of strings with delimiters
			// iterate through and produce "key-->value" entries
			Iterator<String> iter = attrs.keySet().iterator();
			while(iter.hasNext()){
				String key = iter.next();
				rtn.add(key+"-->"+attrs.get(key));
			}

            
            return rtn;
        }
        else{
            // Log error       
            clientPortal.logError("no response from updateGuru read request");
            return null;
        }		

	}

	@Override
	public void enableSM(boolean enable) throws IOException {
		// turn on or off
		
	}

	@Override
	public String guruClone(KeyValMap attribs, byte[] data) throws GuruException {
		System.out.println("not implemented GC");
		return null;
	}

	@Override
	public byte[][] guruRetrieve(Query query) throws GuruException {
		String syncId = null;  // use this for async messaging, will wake up the correct thread on return
		SystemMessage sm = new SystemMessage(_guruChannel, "action", syncId, clientPortal._channel);
		sm.getPayload().startOmap("GR");
		sm.getPayload().put("query");
		sm.add(query.getAsHashMap());
		sm.getPayload().put("sort", "last");
		sm.getPayload().end();

		// We can send a SM (simple or async), or send a sync SM with blocking read for a paired/synchronous reply.
		// In this case, do the synchronous send and wait until reply arrives.
		sm.setTimeOutSecs(30);  // 30 secs is more than long enough for a query response
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, syncId);
		if (reply != null) {
			if (reply.isError()) {
                // if fail say so
                return null;
            }
			reply.rewind(); // always rewind on create, on send, and on receive before extracting data
			// get the next 2 byte arrays from the payload of the SM.
			byte[][] result = { reply.nextBytes(), reply.nextBytes() };
            
			return result;
		} else {
			// Log error
			clientPortal.logError("no response from guru read request");
			return null;
		}

	}

	@Override
	public StreamAndByteArray guruRetrieveAsStream(Query query) throws GuruException {
		String syncId = null;  // use this for async messaging, will wake up the correct thread on return
		SystemMessage sm = new SystemMessage(_guruChannel, "action", syncId, clientPortal._channel);
		sm.getPayload().startOmap("GR");
		sm.getPayload().put("query");
		sm.add(query.getAsHashMap());
		sm.getPayload().put("sort", "last");
		sm.getPayload().end();

		// We can send a SM (simple or async), or send a sync SM with blocking read for a paired/synchronous reply.
		// In this case, do the synchronous send and wait until reply arrives.
		sm.setTimeOutSecs(30);  // 30 secs is more than long enough for a query response
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, syncId);
		if (reply != null) {
			if (reply.isError()) {
                // if fail say so
                return null;
            }
			reply.rewind(); // always rewind on create, on send, and on receive before extracting data
			byte[] theKeys = reply.nextBytes();
			// TODO: Make this work
			InputStream theObj = new ByteArrayInputStream(reply.nextBytes());
            
            StreamAndByteArray rtn = new StreamAndByteArray(theObj, theKeys);
            
			return rtn;
		} else {
			// Log error
			clientPortal.logError("no response from guru read request");
			return null;
		}

	}

	@Override
	public String guruSave(byte[][] keysAndObj) throws GuruException {
		
		SystemMessage sm = new SystemMessage(_guruChannel, "action", "1", clientPortal._channel);
		sm.getPayload().startOmap("GS");
		sm.getPayload().end();
		sm.add(keysAndObj[0]);  // attributes byte array
		sm.add(keysAndObj[1]);  // object data byte array
		clientPortal.sendSmToCell(sm);
		return null;
	}

	@Override
	public String guruSave(StreamAndByteArray snba) throws GuruException {
		
		SystemMessage sm = new SystemMessage(_guruChannel, "action", "1", clientPortal._channel);
		sm.getPayload().startOmap("GS");
		sm.getPayload().end();
		sm.add(snba.getByteArray());  // attributes byte array
		try {
			DataInputStream dataIs = new DataInputStream(snba.getStream());
			byte[] tmpBytes = dataIs.readAllBytes();
			sm.add(tmpBytes);  // object data byte array
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		clientPortal.sendSmToCell(sm);
		return null;
	}

	@Override
	public void keyDelete(Query query, List  keys) throws GuruException {
		SystemMessage sm = new SystemMessage(_guruChannel, "action", "1", clientPortal._channel);
		sm.getPayload().startOmap("KD");
		sm.getPayload().put("query");
		sm.add(query.getAsHashMap());
		sm.getPayload().put("keys");
		sm.add(new ArrayList(keys)); //  Now the list of keys
		sm.getPayload().end();
		clientPortal.sendSmToCell(sm);
		
	}

	@Override
	public KrqMap keyRangeQuery(Query query, List keys)	throws GuruException {
		
		String syncId = null;  // use this for async messaging, will wake up the correct thread on return
		SystemMessage sm = new SystemMessage(_guruChannel, "action", syncId, clientPortal._channel);
		sm.getPayload().startOmap("KR");
		sm.getPayload().put("query");
		sm.add(query.getAsHashMap()); //  Now the query map
		String tsort = query._sortFld;
		if(tsort==null)
			tsort = "all";
		sm.getPayload().put("sort", tsort);
		sm.getPayload().put("scope", queryScope());
		sm.getPayload().put("keys");
		sm.add(keys);
		sm.getPayload().end();
		
		// We can send a SM (simple or async), or send a sync SM with blocking read for a paired/synchronous reply.
		// In this case, do the synchronous send and wait until reply arrives.
		ArrayList<String> ret = null;
		sm.setTimeOutSecs(10);		
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, syncId);
		if (reply != null) {
			if (reply.isError()) {
                // if fail say so
                return null;
            }
			reply.rewind(); // always rewind on create, on send, and on receive before extracting data
			ret = (ArrayList<String>) reply.nextByteStringList();

		} else {
			// Log error
			System.out.println("no response to key range request");
		}
		
		return new KrqMap(keys, ret);
		
	}

	@Override
	public String[] keyRangeQuery_1Key(Query query, String key)	throws GuruException {
		String syncId = null;  // use this for async messaging, will wake up the correct thread on return
		SystemMessage sm = new SystemMessage(_guruChannel, "action", syncId, clientPortal._channel);
		sm.getPayload().startOmap("KR");
		sm.getPayload().put("query");
		sm.add(query.getAsHashMap()); //  Now the query map
		String tsort = query._sortFld;
		if(tsort==null)
			tsort = "all";
		sm.getPayload().put("sort", tsort);
		sm.getPayload().put("scope", queryScope());
		sm.getPayload().put("keys");
		sm.add(new ArrayList(Arrays.asList(new String[]{key})));
		sm.getPayload().end();
		
		// We can send a SM (simple or async), or send a sync SM with blocking read for a paired/synchronous reply.
		// In this case, do the synchronous send and wait until reply arrives.
		ArrayList<String> ret = null;
		clientPortal.logDebug("To guru from browser");
		sm.setTimeOutSecs(10);		
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, syncId);
		if (reply != null) {
			if (reply.isError()) {
                // if fail say so
                return null;
            }
			reply.rewind(); // always rewind on create, on send, and on receive before extracting data
			ret = (ArrayList<String>) reply.nextByteStringList();

		} else {
			// Log error
			System.out.println("no response to key range request");
			return null;
		}
		
		return ret.toArray(new String[0]);
	}

	@Override
	public void keySet(Query query, KeyValMap keyVals) throws GuruException {
		// Might want to allow storing of new keys as well, but this doesn't do that
		// TODO: Add ability to store new keys also
		SystemMessage sm = new SystemMessage(_guruChannel, "action", "1", clientPortal._channel);
		sm.getPayload().startOmap("KS");
		sm.getPayload().put("query");
		sm.add(query.getAsHashMap());
		sm.getPayload().put("attributes");
		sm.add(getAsMap_SS(keyVals));
		sm.getPayload().end();
		clientPortal.sendSmToCell(sm);

	}

	@Override
	public List keysQuery(Query query) throws GuruException {
		String syncId = null;  // use this for async messaging, will wake up the correct thread on return
		SystemMessage sm = new SystemMessage(_guruChannel, "action", syncId, clientPortal._channel);
		sm.getPayload().startOmap("KQ");
		sm.getPayload().put("query");
		sm.add(query.getAsHashMap());
		String tsort = query._sortFld;
		if(tsort==null)
			tsort = "all";
		sm.getPayload().put("sort", tsort);
		sm.getPayload().put("scope", queryScope());
		sm.getPayload().end();
		
		clientPortal.logDebug("KQ to guru from browser");
		sm.setTimeOutSecs(10);
		
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, syncId);
		if (reply != null) {
			if (reply.isError()) {
                // if fail say so
                return null;
            }
			reply.rewind(); // always rewind on create, on send, and on receive before extracting data
			return reply.nextByteStringList();

		} else {
			// Log error
			System.out.println("no response to key range request");
			return null;
		}
	}

	@Override
	public KvqList keyValuesQuery(Query query, List keys) throws GuruException {
		String syncId = null;  // use this for async messaging, will wake up the correct thread on return
		SystemMessage sm = new SystemMessage(_guruChannel, "action", syncId, clientPortal._channel);
		sm.getPayload().startOmap("KT");
		sm.getPayload().put("query");
		sm.add(query.getAsHashMap()); //  Now the query map
		String tsort = query._sortFld;
		if(tsort==null)
			tsort = "all";
		sm.getPayload().put("sort", tsort);
		sm.getPayload().put("scope", queryScope());
		sm.getPayload().put("keys");
		sm.add(keys);
		sm.getPayload().end();
		
		// We can send a SM (simple or async), or send a sync SM with blocking read for a paired/synchronous reply.
		// In this case, do the synchronous send and wait until reply arrives.
		ArrayList<String> ret = null;
		sm.setTimeOutSecs(10);		
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, syncId);
		if (reply != null) {
			if (reply.isError()) {
                // if fail say so
                return null;
            }
			reply.rewind(); // always rewind on create, on send, and on receive before extracting data
			ret = (ArrayList<String>) reply.nextByteStringList();

		} else {
			// Log error
			System.out.println("no response to key values request");
		}
		
		return new KvqList(keys, ret);
	}

	@Override
	public List keyValuesQuery_1Key(Query query, String key)
			throws GuruException {
		String syncId = null;  // use this for async messaging, will wake up the correct thread on return
		SystemMessage sm = new SystemMessage(_guruChannel, "action", syncId, clientPortal._channel);
		sm.getPayload().startOmap("KT");
		sm.getPayload().put("query");
		sm.add(query.getAsHashMap()); //  Now the query map
		String tsort = query._sortFld;
		if(tsort==null)
			tsort = "all";
		sm.getPayload().put("sort", tsort);
		sm.getPayload().put("scope", queryScope());
		sm.getPayload().put("keys");
		sm.add(new ArrayList(Arrays.asList(new String[]{key})));
		sm.getPayload().end();
		
		// We can send a SM (simple or async), or send a sync SM with blocking read for a paired/synchronous reply.
		// In this case, do the synchronous send and wait until reply arrives.
		ArrayList<String> ret = null;
		clientPortal.logDebug("KT to guru from browser");
		sm.setTimeOutSecs(10);
		
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, syncId);
		if (reply != null) {
			if (reply.isError()) {
                // if fail say so
                return null;
            }
			reply.rewind(); // always rewind on create, on send, and on receive before extracting data
			ret = (ArrayList<String>) reply.nextByteStringList();
			return ret;

		} else {
			// Log error
			System.out.println("no response to key values request");
			return null;
		}
	}

	@Override
	public String keyValuesQuery_1Key(QuerySingle query, String key) throws GuruException {
		String syncId = null;  // use this for async messaging, will wake up the correct thread on return
		SystemMessage sm = new SystemMessage(_guruChannel, "action", syncId, clientPortal._channel);
		sm.getPayload().startOmap("KT");
		sm.getPayload().put("query");
		sm.add(query.getAsHashMap()); //  Now the query map
		String tsort = query._sortFld;
		if(tsort==null)
			tsort = "all";
		sm.getPayload().put("sort", tsort);
		sm.getPayload().put("scope", queryScope());
		sm.getPayload().put("keys");
		sm.add(new ArrayList(Arrays.asList(new String[]{key})));
		sm.getPayload().end();
		
		// We can send a SM (simple or async), or send a sync SM with blocking read for a paired/synchronous reply.
		// In this case, do the synchronous send and wait until reply arrives.
		ArrayList<String> ret = null;
		clientPortal.logDebug("KT to guru from browser");
		sm.setTimeOutSecs(10);
		
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, syncId);
		if (reply != null) {
			if (reply.isError()) {
                // if fail say so
                return null;
            }
			reply.rewind(); // always rewind on create, on send, and on receive before extracting data
			ret = (ArrayList<String>) reply.nextByteStringList();
			return ret.get(0);

		} else {
			// Log error
			System.out.println("no response to key values request");
			return null;
		}
	}

	
	@Override
	public byte[] localObjectRetrieve(Query query) throws GuruException {
		// redirect to objRetrieve

		return objRetrieve(query);
		
	}

	@Override
	public Ripload localObjectRetrieveAsPayload(Query query) throws GuruException {
		
		return objRetrieveAsPayload(query);
	}

	@Override
	public void objDelete(Query query) throws GuruException {
		// redirect
		objObsolete(query);		
	}

	@Override
	public void objObsolete(Query query) throws GuruException {
        SystemMessage sm = new SystemMessage(_guruChannel, "action", "1", clientPortal._channel);
        sm.getPayload().startOmap("OD");
        sm.getPayload().put("query");
        sm.add(query.getAsHashMap()); //  Now the query map		
        sm.getPayload().end();
        clientPortal.sendSmToCell(sm);
		
	}

	@Override
	public String objectReclaim(Query query) throws GuruException {
		// TODO Redirect back to individual guru
        SystemMessage sm = new SystemMessage(_guruChannel, "action", "1", clientPortal._channel);
        sm.getPayload().startOmap("OX");
        sm.getPayload().put("query");
        sm.add(query.getAsHashMap()); //  Now the query map		
        sm.getPayload().end();
        clientPortal.sendSmToCell(sm);
		return null;
	}

	@Override
	public byte[] objRetrieve(Query query) throws GuruException {
		String syncId = null;  // use this for async messaging, will wake up the correct thread on return
		SystemMessage sm = new SystemMessage(_guruChannel, "action", syncId, clientPortal._channel);
		sm.getPayload().startOmap("OR");
		sm.getPayload().put("query");
		sm.add(query.getAsHashMap()); //  Now the query map
		sm.getPayload().put("sort", "last");
		sm.getPayload().end();
		
		// We can send a SM (simple or async), or send a sync SM with blocking read for a paired/synchronous reply.
		// In this case, do the synchronous send and wait until reply arrives.
		byte[][] ret = null;
		sm.setTimeOutSecs(30);  // 30 secs is more than long enough for a query response
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, syncId);
		if (reply != null) {
			if (reply.isError()) {
                // if fail say so
                return null;
            }
			reply.rewind(); // always rewind on create, on send, and on receive before extracting data
			return reply.nextBytes();
        }
        else{
            // Log error       
            clientPortal.logError("no response from guru read request");
            return null;
        }
		
	}
	@Override
	public Ripload objRetrieveAsPayload(Query query) throws GuruException {
		String syncId = null;  // use this for async messaging, will wake up the correct thread on return
		SystemMessage sm = new SystemMessage(_guruChannel, "action", syncId, clientPortal._channel);
		sm.getPayload().startOmap("OR");
		sm.getPayload().put("query");
		sm.add(query.getAsHashMap()); //  Now the query map
		sm.getPayload().put("sort", "last");
		sm.getPayload().end();
		
		// We can send a SM (simple or async), or send a sync SM with blocking read for a paired/synchronous reply.
		// In this case, do the synchronous send and wait until reply arrives.
		byte[][] ret = null;
		sm.setTimeOutSecs(30);  // 30 secs is more than long enough for a query response
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, syncId);
		if (reply != null) {
			if (reply.isError()) {
                // if fail say so
                return null;
            }
			reply.rewind(); // always rewind on create, on send, and on receive before extracting data
			return new Ripload(reply.nextBytes());
        }
        else{
            // Log error       
            clientPortal.logError("no response from updateGuru read request");
            return null;
        }
	}
	
	

	@Override
	public InputStream objRetrieveAsStream(Query query) throws GuruException {
		// TODO need to make it work with a stream
		
		
		String syncId = null;  // use this for async messaging, will wake up the correct thread on return
		SystemMessage sm = new SystemMessage(_guruChannel, "action", syncId, clientPortal._channel);
		sm.getPayload().startOmap("OR");
		sm.getPayload().put("query");
		sm.add(query.getAsHashMap()); //  Now the query map
		sm.getPayload().put("sort", "last");
		sm.getPayload().end();
		
		// We can send a SM (simple or async), or send a sync SM with blocking read for a paired/synchronous reply.
		// In this case, do the synchronous send and wait until reply arrives.
		byte[][] ret = null;
		sm.setTimeOutSecs(30);  // 30 secs is more than long enough for a query response
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, syncId);
		if (reply != null) {
			if (reply.isError()) {
                // if fail say so
                return null;
            }
			reply.rewind(); // always rewind on create, on send, and on receive before extracting data
			return new ByteArrayInputStream(reply.nextBytes());
        }
        else{
            // Log error       
            clientPortal.logError("no response from guru read request");
            return null;
        }

	}

	@Override
	public byte[][] objRetrieveAll(Query query) throws GuruException {
		System.out.println("not implemented OA");
		return null;
	}

	@Override
	public List objSave(KeyValMap attribs, byte[] data) throws GuruException {
		SystemMessage sm = new SystemMessage(_guruChannel, "action", "1", clientPortal._channel);
		sm.getPayload().startOmap("OS");
		sm.getPayload().put("attributes");
		sm.add(getAsMap_SS(attribs));
		sm.getPayload().end();
		sm.add(data);
		clientPortal.sendSmToCell(sm);
		
		return null;
	}

	@Override
	public List objSave(KeyValMap attribs, InputStream din) throws GuruException {
		SystemMessage sm = new SystemMessage(_guruChannel, "action", "1", clientPortal._channel);
		sm.getPayload().startOmap("OS");
		sm.getPayload().put("attributes");
		sm.add(getAsMap_SS(attribs));
		sm.getPayload().end();
		
		try {
			DataInputStream dataIs = new DataInputStream(din);
			byte[] tmpBytes = dataIs.readAllBytes();
			sm.add(tmpBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		clientPortal.sendSmToCell(sm);
		
		return null;
	}

	@Override
	public KvqList parentKeyValues(Query query, List keys)
			throws GuruException {
		
		System.out.println("not implemented KP");
		return null;
	}

	@Override
	public Pkt sendReceiveBytes(byte[] message, byte[] payload)
			throws GuruException {
		System.out.println("not implemented sendRec");
		return null;
	}

	@Override
	public void systemMessageBroadcast(GuruSystemMessage sm)
			throws GuruException {
		System.out.println("not implemented SM bcst");
		
	}

	@Override
	public void systemMessageBroadcast(byte[] smBytes) throws GuruException {
		System.out.println("not implemented sm bdcst");
		
	}
	
	private static Map<String, String> getAsMap_SS(KeyValMap kvm){
		Map<String, String> rtn = new HashMap<String, String>();
		Iterator<String> iter = kvm.keySet().iterator();
		while(iter.hasNext()){
			String key = iter.next();
			rtn.put(key, kvm.getValFor(key));
		}
		return rtn;
	}

}
