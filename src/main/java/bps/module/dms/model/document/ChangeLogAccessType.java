/*
 * Enumerates access actions on a document for the change log, and each constant overrides
 * getMessage to return its own fixed dotted key string.
 */
package bps.module.dms.model.document;

public enum ChangeLogAccessType {
  LOCK_DOCUMENT {
    @Override
    public String getMessage() {
      return "dms.document_log.lock_document";
    }
  },
  UNLOCK_DOCUMENT {
    @Override
    public String getMessage() {
      return "dms.document_log.unlock_document";
    }
  },
  OPEN_DOCUMENT_VIEW {
    @Override
    public String getMessage() {
      return "dms.document_log.open_in_readonly";
    }
  },
  OPEN_DOCUMENT_EDIT {
    @Override
    public String getMessage() {
      return "dms.document_log.open_in_edit";
    }
  },
  DOWNLOAD_FILE {
    @Override
    public String getMessage() {
      return "dms.document_log.download_file";
    }
  },
  DELETE_DOCUMENT {
    @Override
    public String getMessage() {
      return "dms.document_log.delete_document";
    }
  };

  /**
   * Each constant must override this abstract method, so a new constant without a body will not
   * compile.
   */
  public abstract String getMessage();
}
