/*
 * Carries the outcome of a CSV export back from CsvExportLoader: a status code, plus the written
 * file path, which that loader sets only for status 1.
 */
package jp.or.velrevex.trial.accesslogger.loader;

/**
 * エクスポート結果クラス。
 * 
 */
public final class ExportResult {
  
  private int status;
  
  private String path;
  
  public final int getStatus() {
    return status;
  }
  

  public final void setStatus(int status) {
    this.status = status;
  }
    
  public final void setPath(String path) {
    this.path = path;
  }

  public final String getPath() {
    return path;
  }
  
}
