/*
 * Keeps Rlinda_Function objects in three views: an insertion-ordered list, a map from operator to
 * a single function, and a map from name to every function with that name. add feeds all three.
 * replace and the remove methods take a function out of each view, and a cleared operator slot is
 * refilled from the newest other function in the list with that operator. For the combinable
 * operators, a repeat merges its operands into the function already in the operator map. The new
 * function still enters the list and the name map.
 */
package ri.core.rlinda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import ri.core.panel.Emit;

public class RlindaFuncsList {
	
	/**
	 * getFunctionForSELECT tests this with String.contains, so an operator matches by substring of
	 * this comma-separated text, not by list entry.
	 */
	private static final String _functionsThatCanGoInSELECT = "min,max,count,avg,sum,seqtime";
	
	/**
	 * When one of these operators repeats, its operands are merged into the existing entry instead
	 * of replacing it.
	 */
	private static final String [] FUNCTIONS_THAT_CAN_BE_COMBINED_TOGETHER = new String[] {"nullable", "groupby"};
	/**
	 * These operators may repeat without a warning; a repeat still takes over the operator's slot
	 * in the type map.
	 */
	private static final String [] FUNCTIONS_THAT_CAN_BE_REPEATED = new String[] {"list", "between", "<", ">", "<=", ">=", "!=", "like", "!like", "glob", "!glob", "replace" };
	
	/**
	 * Holds one function per operator: the last one added, except for combinable operators, which
	 * keep the first one and gain its operands.
	 */
	private HashMap<String,Rlinda_Function> _funcsByType = new HashMap<String,Rlinda_Function>(); 
	/**
	 * Functions with a null or empty name are not indexed here.
	 */
	private HashMap<String,ArrayList<Rlinda_Function>> _funcsByName = new HashMap<String,ArrayList<Rlinda_Function>>();
	private ArrayList<Rlinda_Function> _funcsList = new ArrayList<Rlinda_Function>();
	
	public RlindaFuncsList() {}
	/**
	 * The maps and lists are new, but the function objects are shared, so operands merged into a
	 * shared function show in both copies.
	 */
	public RlindaFuncsList(RlindaFuncsList funcs) {
		_funcsByType = new HashMap<String,Rlinda_Function>(funcs._funcsByType);
		_funcsByName = new HashMap<String,ArrayList<Rlinda_Function>>();
		for (String nm : funcs._funcsByName.keySet()) {
			_funcsByName.put(nm, new ArrayList<Rlinda_Function>(funcs._funcsByName.get(nm)));
		}
		_funcsList = new ArrayList<Rlinda_Function>(funcs._funcsList);
	}
	
	/**
	 * Returns the internal list itself, so changes made to it bypass both maps.
	 */
	public ArrayList<Rlinda_Function> getFunctions() {
		return _funcsList;
	}
	
	/**
	 * Returns the operator of the first SELECT-capable function (min, max, count, ...)
	 * that has the given rule name, with its table prefix removed, as an operand.
	 */
	public String getFunctionForSELECT(String ruleName) {
		// Example: with a "max" function whose operands include the cleaned rule name, this
		// returns "max".
		String cleanRuleName = Rlinda_.cleanPrefix(ruleName);
		Iterator<Rlinda_Function> iterator = getFunctions().iterator();
		while (iterator.hasNext()) {
			Rlinda_Function f = iterator.next();
			if (_functionsThatCanGoInSELECT.contains(f.operator()) && f.hasOperand(cleanRuleName)) {			
				return f._operator;
			}
		}
		return null;
	}

	public void add(Rlinda_Function f) {
		if (f == null) { return; }
		// A combinable merge in the type map still lets the function into the name map and the
		// list.
		insertIntoFuncsByType(f);
		insertIntoFuncsByName(f);
		_funcsList.add(f);
	}
	
	private void insertIntoFuncsByName(Rlinda_Function f) {
		String nm = f.name();
		if (nm == null || nm.length() == 0) { return; }
		ArrayList<Rlinda_Function> list = _funcsByName.get(nm);
		if (list == null) { list = new ArrayList<Rlinda_Function>(); _funcsByName.put(nm, list); }
		list.add(f);
	}
	private boolean removeFromFuncsByName(Rlinda_Function f) {
		String nm = f.name();
		if (nm == null || nm.length() == 0) { return false; }
		ArrayList<Rlinda_Function> list = _funcsByName.get(nm);
		if (list == null) { return false; }
		boolean removed = list.remove(f); 
		return removed;
	}

	/** 
	 * Combinable functions merge their operands into the existing entry;
	 * otherwise the new function replaces the existing one, with a warning
	 * unless the operator may be repeated.
	 */
	private void insertIntoFuncsByType(Rlinda_Function f) {
		String newOp = f.operator();
		if (newOp == null) { return; }
		Rlinda_Function existingF = _funcsByType.get(newOp);
		if (existingF != null) {
			for (String findOp : FUNCTIONS_THAT_CAN_BE_COMBINED_TOGETHER) { 
				if (newOp.equalsIgnoreCase(findOp)) {
					existingF = _funcsByType.get(findOp);
					if (existingF == null) { continue; }
					int opCnt = f.operandCnt();
					for (int j=0; j < opCnt; j++) {
						String newOperand = f.operand(j);
						if (!existingF.hasOperand(newOperand)) {
							// Only operands the existing function lacks are appended, so a
							// repeated operand is not added twice.
							existingF.addOperand(newOperand, true);
						}
					}
					return;
				}
			}
			boolean isWarn = true;
			for (String findOp : FUNCTIONS_THAT_CAN_BE_REPEATED) { 
				if (newOp.equalsIgnoreCase(findOp)) { isWarn = false; break; }
			}
			if (isWarn) { Emit.out("Warning: multiple entries for function '"+newOp+"'"); }
		}
		// Example: adding two "like" functions keeps both in the list with no warning, and
		// getFunction("like") then returns the second.
		_funcsByType.put(f.operator(), f);
	}

	private boolean removeFromFuncsByType(Rlinda_Function funcRemove) {
		String op = funcRemove.operator();
		Rlinda_Function func = _funcsByType.get(op);
		boolean removed = false;
		// The slot is cleared only when it holds this function by equals; it is then refilled from
		// the newest other list entry with the same operator.
		if (func != null && func.equals(funcRemove)) {
			removed = (_funcsByType.remove(op) != null);
			for (int i = _funcsList.size() - 1; i >= 0; i--) {
				Rlinda_Function other = _funcsList.get(i);
				if (other != funcRemove && op.equals(other.operator())) { _funcsByType.put(op, other); break; }
			}
		}
		return removed;
	}

	public void replace(Rlinda_Function oldOne, Rlinda_Function newOne) {
		if (oldOne != null) {
			// The list removal comes first, so the refill in removeFromFuncsByType cannot pick the
			// removed function.
			_funcsList.remove(oldOne);
			removeFromFuncsByName(oldOne);
			removeFromFuncsByType(oldOne);
		}
		// add ignores null, so replace(f, null) is a plain removal.
		add(newOne);
	}
	
	public ArrayList<Rlinda_Function> removeFunctionsWithArg(String arg) {
		ArrayList<Rlinda_Function> removed = null;
		int cnt = _funcsList.size();
		// Walks backward so that removing the current entry through replace does not shift the
		// indexes still to be visited.
		for (int i=cnt-1; i >= 0; i--) {
			Rlinda_Function func = _funcsList.get(i);
			int opCnt = func.operandCnt(); 
			for (int j = 0; j < opCnt; j++) {
				// Operands are matched exactly. The break removes each function once, even if it
				// holds the argument more than once.
				if (!func.operand(j).equals(arg)) { continue; }
				replace(func, null);
				if (removed == null) { removed = new ArrayList<Rlinda_Function>(); }
				removed.add(func);				
				break;
			}
		}
		// Returns null, not an empty list, when nothing matched.
		return removed;
	}
	
	public ArrayList<Rlinda_Function> removeFunctionsWithOperator(String operator) {
		ArrayList<Rlinda_Function> removed = null;
		int cnt = _funcsList.size();
		// Walks backward for the same reason as removeFunctionsWithArg, since replace shortens the
		// list.
		for (int i=cnt-1; i >= 0; i--) {
			Rlinda_Function func = _funcsList.get(i);
			if (func.operator().equals(operator)) {
				replace(func, null);
				if (removed == null) { removed = new ArrayList<Rlinda_Function>(); }
				removed.add(func);
			}
		}
		// Returns null, not an empty list, when no function has the operator.
		return removed;
	}
	
	public void addAll(Collection<Rlinda_Function> c) {
		if (c == null) { return; }
		Iterator<Rlinda_Function> iter = c.iterator();
		while(iter.hasNext()) {
			add(iter.next());
		}
	}
	
	public void addAll(RlindaFuncsList fl) {
		if (fl == null) { return; }
		// Iterates over a snapshot, so passing this list itself does not change the list being
		// iterated.
		Iterator<Rlinda_Function> iter = new ArrayList<Rlinda_Function>(fl._funcsList).iterator();
		while(iter.hasNext()) {
			add(iter.next());
		}		
	}
	
	public int clear() {
		int cnt = _funcsList.size();
		_funcsList.clear();
		_funcsByType.clear();
		Iterator<String> nameIter = _funcsByName.keySet().iterator();
		while(nameIter.hasNext()) {
			ArrayList<Rlinda_Function> list = _funcsByName.get(nameIter.next());
			if (list == null) { continue; }
			// Each name list is emptied before the map is cleared, so lists already returned by
			// getFunctionNamed become empty too.
			list.clear();
		}
		_funcsByName.clear();
		// Returns the number of functions that were in the list before clearing.
		return cnt;
	}
	
	/** 
	 * Returns the first function matching one of the given types.
	 */	
	public Rlinda_Function getFunction(String ... funcTypes) {
		if (funcTypes == null) { return null; }
		for (String funcType : funcTypes) {
			// Types are tried in argument order as exact, case-sensitive keys.
			Rlinda_Function f = _funcsByType.get(funcType);
			if (f != null) { return f; }
		}
		return null;
	}
	
	/**
	 * @return null if <code>name</code> is not found (or is null or empty).  
	 * The returned list is a reference to the internal list. It must be treated as read-only.  
	 */
	public ArrayList<Rlinda_Function> getFunctionNamed(String name) {
		return _funcsByName.get(name);
	}
	
	public boolean hasFunction(String funcType) {
		return _funcsByType.containsKey(funcType);
	}
	
	public boolean hasFunctionNamed(String name) {
		ArrayList<Rlinda_Function> list = _funcsByName.get(name);
		if (list == null || list.size() == 0) { return false; }
		return true;
	}

	public boolean hasFunctionsWithOperator(String operator) {
		Iterator<Rlinda_Function> iterator = _funcsList.iterator();
		while (iterator.hasNext()) {
			Rlinda_Function func = iterator.next();
			if (func.operator().equals(operator)) { return true; }
		}
		return false;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (Rlinda_Function f : _funcsList) {
			sb.append(f.toString()).append("\n");
		}
		return sb.toString();
	}
}
