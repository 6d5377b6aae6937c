package com.mividex.core.api.model;

import android.content.ContentValues;
import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mividex.core.api.model.action.BaseAction;
import com.mividex.core.api.model.rule.BaseRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Suggestion extends BaseEntity {

  @JsonProperty("description")
  private String description;
  @JsonProperty("baseScore")
  private Integer baseScore;
  @JsonProperty("rules")
  private List<BaseRule> rules;
  @JsonProperty("action")
  private BaseAction action;

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Integer getBaseScore() {
    return baseScore;
  }

  public void setBaseScore(Integer baseScore) {
    this.baseScore = baseScore;
  }

  public List<BaseRule> getRules() {
    return rules;
  }

  public void setRules(List<BaseRule> rules) {
    this.rules = rules;
  }

  public BaseAction getAction() {
    return action;
  }

  public void setAction(BaseAction action) {
    this.action = action;
  }

  @Override
  public ContentValues getDbContentValues() {
    return null;
  }

  /**
   * Evaluates this suggestion, passing the resulting score to the listener. Without rules the base
   * score is passed directly; otherwise the rules are evaluated one after another.
   */
  public void evaluate(Context context, Suggestion.Listener listener) {
    // With no rules, the base score is reported as is, not aborted, with an empty log.
    if (rules.isEmpty()) {
      listener.onSuggestionEvaluated(this, baseScore, false, new ArrayList<String>());
    } else {
      // Rules run one at a time. Each rule's callback starts the next, so nothing continues until
      // a rule reports back.
      new RuleEvaluator(context, rules, listener).evaluate();
    }
  }

  public interface Listener {
    /** Callback which is invoked once a suggestion has been evaluated. */
    void onSuggestionEvaluated(Suggestion suggestion, int score, boolean aborted, List<String> log);
  }

  /**
   * Rule evaluator which is responsible for calculating the total score for the current
   * suggestion.
   */
  private class RuleEvaluator implements Rule.Listener {
    List<BaseRule> pendingRules = new ArrayList<>();
    List<Integer> scores = new ArrayList<>();
    List<String> log = new ArrayList<>();
    Context context;
    Listener listener;

    RuleEvaluator(Context context, Collection<BaseRule> rules, Listener listener) {
      this.context = context;
      // Copied so that removing evaluated rules leaves the suggestion's own list intact.
      pendingRules.addAll(rules);
      this.listener = listener;
    }

    /** Evaluates the next rule. */
    void evaluate() {
      if (pendingRules.isEmpty()) {
        listener.onSuggestionEvaluated(Suggestion.this, 0, false, log);
      } else {
        // Removed before it runs, so the callback sees only the rules still pending.
        BaseRule firstRule = pendingRules.remove(0);
        if (firstRule == null) {
          // Rule has not been recognized, but we continue anyway
          onRuleEvaluated(null, false);
        } else {
          firstRule.succeeds(this, context);
        }
      }
    }

    @Override
    public void onRuleEvaluated(Rule rule, boolean successful) {
      if (rule == null) {
        log.add("Rule not recognized");
      } else {
        // Lines are marked with a star when the rule passed or is required to fail. For example:
        // "[*] description (+ 5)".
        final String star = successful || rule.isFailureRequired() ? "*" : " ";
        final String addendum = successful ? "(+ " + rule.getSuccessScore() + ")" : "";
        log.add(String.format("[%s] %s %s", star, rule.getDescription(), addendum));

        // Record the rule score; failed rules count as zero
        if (rule.getSuccessScore() != null) {
          // Rules with a null success score add no entry at all.
          scores.add(successful ? rule.getSuccessScore() : 0);
        }

        // Abort evaluation if required success rule fails
        if (!successful && rule.isSuccessRequired()) {
          log.add("SUGGESTED ABORTED DUE TO FAILING REQUIRED RULE");
          listener.onSuggestionEvaluated(Suggestion.this, 0, true, log);
          return;
        } else if (successful && rule.isFailureRequired()) {
          log.add("SUGGESTED ABORTED DUE TO SUCCESSFUL REQUIRED TO FAIL RULE");
          listener.onSuggestionEvaluated(Suggestion.this, 0, true, log);
          return;
        }
      }

      if (pendingRules.isEmpty()) {
        // Calculate total score and finish evaluation
        int score = baseScore;
        for (Integer ruleScore : scores) {
          score += ruleScore;
        }

        log.add(String.format("Total (inc. base = %d) for \"%s\": %d", baseScore, action.getDescription(), score));

        listener.onSuggestionEvaluated(Suggestion.this, score, false, log);
      } else {
        BaseRule nextRule = pendingRules.remove(0);
        // Null entries are logged as unrecognized and skipped by recursing into this callback.
        if (nextRule == null) {
          // Rule has not been recognized, but we continue anyway
          onRuleEvaluated(null, false);
        } else {
          // Evaluate the next rule
          nextRule.succeeds(this, context);
        }
      }
    }

  }
}
