/*
 * Owns the published status of one background process. Every change clones the current snapshot,
 * edits the clone and stores it back in an AtomicReference, so a status returned by
 * getProcessStatus is never altered by later updates. addSteps declares steps, processStarted
 * enters the first one, goToNextStep moves on, markFinished closes the process, and
 * processFinishedFinally fails whatever is still RUNNING.
 */
package com.telletix.oncall.logic.process;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holder of the state and step records of one background process.
 * Provides the most of the logic for the state and step handling, see {@link #goToNextStep(String)},
 * {@link #setCurrentStepState(BackgroundProcessStepState)} etc.
 */
public class BackgroundProcessStatusHolder {

  /**
   * Writes follow get, clone, edit, set rather than compare-and-set, so each change replaces the
   * stored status as a whole.
   */
  private final AtomicReference<BackgroundProcessStatus> processStatusRef;
  private final AtomicReference<Object> postprocessorRef = new AtomicReference<Object>();

  public BackgroundProcessStatusHolder(String processId) {
    BackgroundProcessStatus processStatus = new BackgroundProcessStatus(processId);
    processStatusRef = new AtomicReference<BackgroundProcessStatus>(processStatus);
  }

  /**
   * All ids are added as INITIAL steps in one clone, so readers see them appear together;
   * duplicate ids are not checked.
   */
  public void addSteps(List<String> stepIds) {
    BackgroundProcessStatus processStatus = getClone();
    for (String stepId : stepIds) {
      processStatus.addNewStep(stepId);
    }
    processStatusRef.set(processStatus);
  }

  public BackgroundProcessStatus getProcessStatus() {
    return processStatusRef.get();
  }

  /**
   * Publishes twice: first the RUNNING state, then the step change inside goToNextStep. A reader
   * in between can see RUNNING with no current step.
   */
  public void processStarted(String stepId) {
    BackgroundProcessStatus processStatus = getClone();
    processStatus.setState(BackgroundProcessState.RUNNING);
    processStatusRef.set(processStatus);
    goToNextStep(stepId);
  }

  /**
   * Example: after markFinished(DONE), the step is already OK and the state is DONE, so this call
   * changes nothing. When no such call came first, a RUNNING step becomes FAILED and the process
   * becomes DONE_FAILED.
   */
  public void processFinishedFinally() {
    BackgroundProcessStatus processStatus = getClone();
    setCurrentStepAsFailed(processStatus);
    processStatus.setFinished(true);
    if (processStatus.getState() == BackgroundProcessState.RUNNING) {
      processStatus.setState(BackgroundProcessState.DONE_FAILED);
    }
    processStatusRef.set(processStatus);
  }

  /**
   * The previous step becomes OK only if it was RUNNING, so a step left FAILED or WARNING keeps
   * that state.
   */
  public void goToNextStep(String stepId) {
    BackgroundProcessStatus processStatus = getClone();
    setCurrentStepAsFinished(processStatus);
    processStatus.addAndStartNextStep(stepId);
    processStatusRef.set(processStatus);
  }

  public void setCurrentStepState(BackgroundProcessStepState stepState) {
    if (stepState == null) {
      throw new IllegalArgumentException("null stepState specified");
    }

    BackgroundProcessStep currentStep = getProcessStatus().getCurrentStep();
    if (currentStep == null) {
      throw new IllegalStateException("There is not current step.");
    }

    // If the state is unchanged, return without cloning, so no new snapshot is published.
    if (currentStep.getState() == stepState) {
      return;
    }

    BackgroundProcessStatus processStatus = getClone();
    BackgroundProcessStep updatedStep = processStatus.getCurrentStepForUpdate();
    updatedStep.setState(stepState);
    processStatusRef.set(processStatus);
  }

  /**
   * No null or no-change check here: a null exception clears an earlier one, and a missing current
   * step makes getCurrentStepForUpdate throw IllegalStateException.
   */
  public void setCurrentStepState(BackgroundProcessStepState stepState, Throwable exception) {
    final BackgroundProcessStatus processStatus = getClone();
    final BackgroundProcessStep currentStep = processStatus.getCurrentStepForUpdate();
    currentStep.setState(stepState);
    currentStep.setException(exception);
    processStatusRef.set(processStatus);
  }

  public void setCurrentStepState(BackgroundProcessStepState stepState, String details) {
    final BackgroundProcessStatus processStatus = getClone();
    final BackgroundProcessStep currentStep = processStatus.getCurrentStepForUpdate();
    currentStep.setState(stepState);
    currentStep.setDetails(details);
    processStatusRef.set(processStatus);
  }

  public boolean hasCurrentStep() {
    return getProcessStatus().getCurrentStep() != null;
  }

  public void markFinished(BackgroundProcessState resultState) {
    markFinished(resultState, null);
  }

  /**
   * A RUNNING current step becomes OK even when resultState is DONE_FAILED.
   */
  public void markFinished(BackgroundProcessState resultState, Object result) {
    BackgroundProcessStatus processStatus = getClone();
    setCurrentStepAsFinished(processStatus);
    processStatus.setFinished(true);
    processStatus.setState(resultState);
    processStatus.setResult(result);
    processStatusRef.set(processStatus);
  }

  public void setProcessState(BackgroundProcessState processState) {
    BackgroundProcessStatus processStatus = getClone();
    processStatus.setState(processState);
    processStatusRef.set(processStatus);
  }

  /**
   * Sets the current step as finished, i.e. it is switched from {@link BackgroundProcessStepState#RUNNING} state
   * to {@link BackgroundProcessStepState#OK}. If there is no current step, or it is not in
   * {@link BackgroundProcessStepState#RUNNING} state, this method makes no change.
   */
  private void setCurrentStepAsFinished(BackgroundProcessStatus processState) {
    final BackgroundProcessStep currentStep = processState.getCurrentStep();
    if (currentStep == null) {
      return;
    }

    if (currentStep.getState() == BackgroundProcessStepState.RUNNING) {
      // The step is cloned before editing, so the snapshot this status came from keeps its old
      // step.
      final BackgroundProcessStep updatedStep = processState.getCurrentStepForUpdate();
      updatedStep.setState(BackgroundProcessStepState.OK);
    }
  }

  /**
   * Sets the current step as failed, i.e. it is switched from {@link BackgroundProcessStepState#RUNNING} state
   * to {@link BackgroundProcessStepState#FAILED}. If there is no current step, or it is not in
   * {@link BackgroundProcessStepState#RUNNING} state, this method makes no change.
   */
  private void setCurrentStepAsFailed(BackgroundProcessStatus processState) {
    final BackgroundProcessStep currentStep = processState.getCurrentStep();
    if (currentStep == null) {
      return;
    }

    if (currentStep.getState() == BackgroundProcessStepState.RUNNING) {
      final BackgroundProcessStep updatedStep = processState.getCurrentStepForUpdate();
      updatedStep.setState(BackgroundProcessStepState.FAILED);
    }
  }

  /**
   * Shallow clone: the step list and its steps stay shared until a mutator copies them.
   */
  private BackgroundProcessStatus getClone() {
    return processStatusRef.get().clone();
  }

  public Object getPostprocessor() {
    return postprocessorRef.get();
  }

  /**
   * Held apart from the status snapshots; no state change touches it.
   */
  public void setPostprocessor(Object postprocessor) {
    this.postprocessorRef.set(postprocessor);
  }
}
