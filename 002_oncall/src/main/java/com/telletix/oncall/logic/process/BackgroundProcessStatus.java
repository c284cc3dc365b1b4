/*
 * Snapshot of one background process: its id, start time, overall state, finished flag, ordered
 * steps, current step index and result. Updates are copy-on-write. clone shares the step list, so
 * each method that alters steps first swaps in a fresh list copy and clones the step it edits. An
 * older snapshot therefore never sees later edits. BackgroundProcessStatusHolder calls these
 * protected mutators on a clone and then publishes it.
 */
package com.telletix.oncall.logic.process;

import java.util.ArrayList;
import java.util.List;

public class BackgroundProcessStatus {

  private final String processId;
  private final long startedAt;
  private BackgroundProcessState state = BackgroundProcessState.SCHEDULED;
  private boolean finished;
  private List<BackgroundProcessStep> steps = new ArrayList<BackgroundProcessStep>();
  /**
   * -1 means there is no current step; any other value is an index into steps.
   */
  private int currentStepIndex = -1;
  private Object result;

  public BackgroundProcessStatus(String processId) {
    this(processId, System.currentTimeMillis());
  }

  public BackgroundProcessStatus(String processId, long startedAt) {
    super();
    this.processId = processId;
    this.startedAt = startedAt;
  }

  public BackgroundProcessStep getCurrentStep() {
    if (currentStepIndex == -1) {
      return null;
    }

    return steps.get(currentStepIndex);
  }

  /**
   * If a step with this id already exists, the first match becomes current and RUNNING; otherwise
   * a new RUNNING step is appended. Example: with steps [a, b], id b gives index 1, while id c
   * gives index 2 and a third step. The previously current step is left untouched.
   */
  protected void addAndStartNextStep(String stepId) {
    int stepCount = steps.size();
    for (int i = 0; i < stepCount; i++) {
      final BackgroundProcessStep step = steps.get(i);
      if (stepId.equals(step.getId())) {
        currentStepIndex = i;
        final BackgroundProcessStep currentStep = getCurrentStepForUpdate();
        currentStep.setState(BackgroundProcessStepState.RUNNING);
        return;
      }
    }

    final BackgroundProcessStep newStep = new BackgroundProcessStep();
    newStep.setId(stepId);
    newStep.setState(BackgroundProcessStepState.RUNNING);
    // The list is copied before adding because it may still be shared with the snapshot this one
    // was cloned from.
    steps = new ArrayList<BackgroundProcessStep>(steps);
    currentStepIndex = steps.size();
    steps.add(newStep);
  }

  protected void addNewStep(String stepId) {
    final BackgroundProcessStep newStep = new BackgroundProcessStep();
    newStep.setId(stepId);
    newStep.setState(BackgroundProcessStepState.INITIAL);
    steps = new ArrayList<BackgroundProcessStep>(steps);
    steps.add(newStep);
  }

  protected BackgroundProcessStep getCurrentStepForUpdate() {
    if (currentStepIndex == -1) {
      throw new IllegalStateException("There is no current step.");
    }

    steps = new ArrayList<BackgroundProcessStep>(steps);
    // Storing a clone in place of the step keeps the shared original unchanged for older
    // snapshots.
    final BackgroundProcessStep clonedStep = steps.get(currentStepIndex).clone();
    steps.set(currentStepIndex, clonedStep);

    return clonedStep;
  }

  /**
   * Shallow clone.
   */
  @Override
  protected BackgroundProcessStatus clone() {
    BackgroundProcessStatus newState = new BackgroundProcessStatus(processId, startedAt);
    newState.state = state;
    newState.currentStepIndex = currentStepIndex;
    newState.finished = finished;
    newState.steps = steps;
    newState.result = result;
    return newState;
  }

  /**
   * Example: startedAt 1000 and currentTimeMs 4500 give 3500; a time earlier than startedAt gives
   * a negative age.
   */
  public long getAge(long currentTimeMs) {
    return currentTimeMs - startedAt;
  }

  public BackgroundProcessState getState() {
    return state;
  }

  protected void setState(BackgroundProcessState state) {
    this.state = state;
  }

  public boolean isFinished() {
    return finished;
  }

  protected void setFinished(boolean finished) {
    this.finished = finished;
  }

  public List<BackgroundProcessStep> getSteps() {
    return steps;
  }

  protected void setSteps(List<BackgroundProcessStep> steps) {
    this.steps = steps;
  }

  public Object getResult() {
    return result;
  }

  protected void setResult(Object result) {
    this.result = result;
  }

  public int getCurrectStepIndex() {
    return currentStepIndex;
  }

  /**
   * Public and unchecked: the value must be -1 or a valid index, otherwise getCurrentStep throws
   * IndexOutOfBoundsException.
   */
  public void setCurrectStepIndex(int currectStepIndex) {
    this.currentStepIndex = currectStepIndex;
  }

  public String getProcessId() {
    return processId;
  }

  public long getStartedAt() {
    return startedAt;
  }
}
