/*
 * Lists the four operations a document right can grant, each bound to a fixed code string returned
 * by getCode.
 */
package bps.module.dms.model.document;

public enum DocumentOperation {
  VIEW("dms.view-operation.message"), EDIT("dms.edit-operation.message"),
  MANAGE("dms.manage-operation.message"), APPROVE("dms.approve-operation.message");
  private String code;

  DocumentOperation(String currCode) {
    code = currCode;
  }

  public String getCode() {
    return code;
  }
}
