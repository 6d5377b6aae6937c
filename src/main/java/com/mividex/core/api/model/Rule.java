package com.mividex.core.api.model;

import android.content.Context;

public interface Rule {

  /** Gets the rule description. */
  String getDescription();

  /**
   * Gets the suggestion score for this rule if it passes, or null if the rule doesn't update the
   * suggestion score.
   */
  Integer getSuccessScore();

  /** Gets a flag indicating whether the associated suggestion will be discarded if this rule fails. */
  boolean isSuccessRequired();

  /**
   * When true, the suggestion is discarded if this rule passes.
   */
  boolean isFailureRequired();

  /**
   * Must report its result through the listener; evaluation of later rules waits for that call.
   */
  void succeeds(Rule.Listener listener, Context context);

  interface Listener {
    void onRuleEvaluated(Rule rule, boolean successful);
  }

}
