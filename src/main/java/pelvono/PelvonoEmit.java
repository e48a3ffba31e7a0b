package pelvono;

import ri.core.panel.Emit;

/** The pelvono side's log: the same console as ri.core.panel.Emit. */
public class PelvonoEmit {
	public static void out(String message) {
		Emit.out(message);
	}
}
