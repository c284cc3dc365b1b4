/*
 * One named step of a background process, holding its state, a details text and an exception. Its
 * setters are protected, so only code in this package or a subclass can change it.
 */
package com.telletix.oncall.logic.process;

public class BackgroundProcessStep {

  private BackgroundProcessStepState state = BackgroundProcessStepState.INITIAL;
  private String id;
  private String details;
  private Throwable exception;

  /**
   * Field-by-field copy; the two steps share the same exception object.
   */
  @Override
  protected BackgroundProcessStep clone() {
    BackgroundProcessStep newStep = new BackgroundProcessStep();
    newStep.state = state;
    newStep.id = id;
    newStep.details = details;
    newStep.exception = exception;
    return newStep;
  }

  public BackgroundProcessStepState getState() {
    return state;
  }

  protected void setState(BackgroundProcessStepState state) {
    this.state = state;
  }

  public String getId() {
    return id;
  }

  protected void setId(String id) {
    this.id = id;
  }

  public String getDetails() {
    return details;
  }

  protected void setDetails(String details) {
    this.details = details;
  }

  public Throwable getException() {
    return exception;
  }

  protected void setException(Throwable exception) {
    this.exception = exception;
  }

}
