package ri.core.rtpanel.datatable;

// A DataTable setting that does not apply to the table type it was given for.
public class DataTableException extends Exception {
  public DataTableException(String msg) {
    super(msg);
  }
}
