package ri.core.dbase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import gurustub.GuruServer;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruConnectInfo;
import ri.core.guru.GuruMgr;
import ri.core.guru.GuruMgrRemote;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriSep;

/**
 * Test helper: a Guru stand-in on a free port that GuruAccess hands out as the local Guru
 * (127.0.0.1:50010, which DbManager, DatabaseApp and SmDbHandler connect to), and a second
 * connection acting as the model, keeping every SM it gets.
 */
public class LocalGuru implements RiriApp {
	/**
	 * The address that DbManager, DatabaseApp and SmDbHandler connect to.
	 */
	public static final String LOCAL = "127.0.0.1:50010";

	public final GuruServer server;
	public final GuruMgr local;
	public final GuruMgrRemote model;
	private final LinkedBlockingQueue<GuruSystemMessage> _inbox = new LinkedBlockingQueue<GuruSystemMessage>();

	public LocalGuru(File folder) throws Exception {
		// Port 0 lets the server choose a free port.
		server = GuruServer.start(0, folder);
		local = GuruAccess.instance("127.0.0.1:" + server.port());
		// Registered under LOCAL, so lookups of the local Guru reach this server.
		GuruAccess.guruNamesMap().put(LOCAL, local);
		model = new GuruMgrRemote(new GuruConnectInfo("127.0.0.1", server.port()));
		model.registerRiriApp(this, "model");
		// Without this the model would not get SMs in receiveGuruSystemMessage.
		model.enableSM(true);
	}

	/** Sends an SM from the model; msgs in ASCII-Guru form ("^+sub1+key=val~alt..."). */
	public void send(String channel, String msgs) throws Exception {
		// ISO-8859-1 maps each char 0..255 to one byte, so the riri separators pass through
		// unchanged.
		byte[] bytes = (channel + RiriSep.convertAsciiToRiri(msgs)).getBytes(StandardCharsets.ISO_8859_1);
		model.systemMessageBroadcast(new GuruSystemMessage("00000000", "model", bytes, -1));
	}

	/** Next SM the model gets on channel (null: any) whose messages contain text; null after 10 s. */
	public GuruSystemMessage await(String channel, String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// The time left is recomputed on each poll, so the total wait stays 10 s. SMs that do not
		// match are taken from the inbox and dropped.
		for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
			GuruSystemMessage sm = _inbox.poll(left, TimeUnit.MILLISECONDS);
			if (sm != null && (channel == null || channel.equals(sm.getChannelAsString()))
					&& sm.getMessagesAsString().contains(text))
				return sm;
		}
		return null;
	}

	public void close() {
		model.closeUpGuruModel();
		GuruAccess.close(LOCAL);
		server.stop();
	}

	public void receiveGuruSystemMessage(GuruSystemMessage sm) { if (sm != null) _inbox.add(sm); }
	public void ririUserChanged(String userName) { }
	public void ririExitApplication() { }
	public void ririZorderTop() { }
}
