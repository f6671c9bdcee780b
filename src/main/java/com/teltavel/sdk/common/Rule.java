/*
 * Holds the mutable state of one named rule: its method and pattern strings, flags for whether it
 * is satisfied, whether its pattern matched and whether an end read is required, a match
 * timestamp, a minimum interval and a list of dependency names, each exposed through plain getters
 * and setters.
 */
package com.teltavel.sdk.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A named rule with a method, a pattern and a list of dependencies
 */
public class Rule {
   private boolean satisfied = false;
   private String name = null;
   private String method = null; 
   private String pattern = null;
   private ArrayList <String>depends = new ArrayList <String>();
   private boolean endRead = false;
   private boolean patternMatched = false;
   /**
    * Defaults to 50000; only its getter and setter touch it within this class.
    */
   private long minMilliSeconds = 50000;
   private Date timeMatched = null;

   public Rule(String name, String method, String pattern) {
      this.name = name;
      this.method = method;
      this.pattern = pattern;
      // The match time starts as the construction time, so it is non-null until a caller sets
      // otherwise.
      Calendar cal = Calendar.getInstance();
      this.timeMatched = cal.getTime();
   }
   
   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public boolean isEndReadRequired() {
      return endRead;
   }

   public void setEndReadRequired(boolean endRead) {
      this.endRead = endRead;
   }

   public boolean isPatternMatched() {
      return this.patternMatched;
   }

   public void setPatternMatched(boolean patternMatched) {
      this.patternMatched = patternMatched;
   }
   
   public Date getTimeMatched() {
      return this.timeMatched;
   }

   public void setTimeMatched(Date timeMatched) {
      this.timeMatched = timeMatched;
   }

   public long getMinMilliSeconds() {
      return this.minMilliSeconds;
   }
   
   public void setMinMilliSeconds(long minMilliSeconds) {
      this.minMilliSeconds = minMilliSeconds; 
   }
   
   public String getMethod() {
      return this.method;
   }
   
   public void setMethod(String method) {
      this.method = method;
   }
   
   public String getPattern() {
      return this.pattern;
   }
   
   public void setPattern(String pattern) {
      this.pattern = pattern;
   }
   
   public boolean isSatisfied() {
      return satisfied;
   }

   public void setSatisfied(boolean satisfied) {
      this.satisfied = satisfied;
   }

   /**
    * Returns the live list rather than a copy, so callers add and remove dependencies through it.
    */
   public ArrayList<String> getDependencies() {
      return this.depends;
   }

}
