package inferno.sim;

/**
 * Column headers for output files, built from English labels.
 */
public class WriterIntl {

  private WriterIntl() {
  }

  /**
   * A column header: the text written into files.
   */
  public static class ColHeader {
    public final String fileStr;

    private ColHeader(String fileStr) {
      this.fileStr = fileStr;
    }
  }

  public static ColHeader intl(String label) {
    // The label is used unchanged as the file text.
    return new ColHeader(label);
  }
}
