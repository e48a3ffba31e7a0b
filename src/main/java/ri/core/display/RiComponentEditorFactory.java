/*
 * Builds editors by reflection from a type description, given either as a String split on ';' (or
 * on ',' if there is no ';') or as a ready String array whose first item names the type. That name
 * becomes a class in this factory's own package, formed by prefixing "Editr" to the name with only
 * its first letter in capitals. The class is created through its public no-argument constructor
 * and receives the whole parameter array through initializeFrom. Each new editor name is printed
 * the first time it is seen, and construction errors are reported through Emit.out.
 */
package ri.core.display;

import java.util.HashSet;

import ri.core.panel.Emit;
import ri.core.util.StringManip;

public class RiComponentEditorFactory {

    private static String packageName = null;

    private RiComponentEditorFactory() {
    }

    public static RiComponentEditor create(Object ob) {
        RiComponentEditor aEditr = null;
        String className;
        String[] params = null;
        if (ob instanceof String) {
            String s = ob.toString();
            // A string with neither separator leaves params null, so a bare "text" returns null.
            if (s.indexOf(';') >= 0) {
                params = StringManip.toArray(s, ';');
            } else if (s.indexOf(',') >= 0) {
                params = StringManip.toArray(s, ',');
            }
        } else if (ob instanceof String[]) {
            params = (String[])ob;
        }

        if (params == null || params.length < 1) {
            return null;
        }
        // For example, "sLIDER" becomes "EditrSlider"; the first item is used as given, without
        // trimming.
        className = createEditorNameFrom(params[0]);

        _editTypes.add(className);
        // The set ignores duplicates, so the list is printed only when a name not seen before is
        // added.
        if (_editTypes.size() != _editTypesCnt) {
            _editTypesCnt = _editTypes.size();
            System.out.println(">>Editor types: " + _editTypes);
        }

        if (aEditr == null) {
            aEditr = makeNewEditor(className, params);
        }

        return aEditr;
    }

    private static HashSet<String> _editTypes = new HashSet<>();
    private static int _editTypesCnt = 0;

    private static String createEditorNameFrom(String input) {
        int len = (input == null) ? 0 : input.length();
        if (len == 0) {
            // An empty or null first item selects EditrDefault.
            return "EditrDefault";
        }

        StringBuffer sb = new StringBuffer(input);

        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));

        for (int i = 1; i < len; i++) {
            sb.setCharAt(i, Character.toLowerCase(sb.charAt(i)));
        }

        return new StringBuilder("Editr").append(sb.toString()).toString();

    }

    private static String getPackageName() {
        if (packageName == null) {
            try {
                // Takes the package from this class's own name, cutting at the last dot.
                String s = new RiComponentEditorFactory().getClass().getName();
                int pos = s.lastIndexOf('.');
                packageName = s.substring(0, pos);
            } catch (Exception e) {
                packageName = null;
            }
        }
        return packageName;
    }

    public static RiComponentEditor makeNewEditor(String className, String[] params) {

        RiComponentEditor newEditr = null;
        try {
            // The class must exist in that package and implement RiComponentEditor; otherwise an
            // exception ends up in the catch below.
            Class<?> editrClass = Class.forName(getPackageName() + "." + className);
            newEditr = (RiComponentEditor)editrClass.getConstructor().newInstance();
            newEditr.initializeFrom(params);
        } catch (Exception e) {
            Emit.out("Error in RiComponentEditor. Unable to instantiate " + className
                    + " because: " + e);
        }

        return newEditr;
    }

}
