/*
 * Holds one experiment's settings as parsed by the builder: its layer, a half-open bucket range,
 * the division kind that picks its bucket, an optional condition expression, an active time
 * window, the flags it adds to a request and a whitelist of uuids. ExperimentSpace checks these in
 * turn: division, expiry, condition, then whitelist or bucket. On a hit it copies the id and flags
 * into the request.
 */
package com.melrovel.experiment;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * 实验单元
 *
 */
public class Experiment {

  Integer expId;

  String    layerName;
  
  Integer   bucketMinValue;
  
  //注意：bucket最大取值为 100，及bucket取值均为包含最小值和 不包含 最大值。
  
  Integer   bucketMaxValue;
  
  //流量分配依据
  String    division;

  //实验嵌套条件
  String    condition;
  
  Date      start;

  Date      stop;
  
  HashMap<String, String> flags = Maps.newHashMap();


  /**
   * Uuids listed here take the experiment whatever their bucket, but only after division, time
   * window and condition have passed.
   */
  Set<String> whiteList = Sets.newHashSet();
  
  /**
   * 检查是否过期。
   * @return
   */
  boolean isExpired() {
    Date nowTime = new Date();
    // Active only strictly between start and stop, so a time equal to either bound counts as
    // expired; both dates must be set.
    if (nowTime.after(start) && nowTime.before(stop)) {
      return false;
    }
    return true;
  }

  /**
   * 检查bucket 是否在范围内。
   * @param bucket
   * @return
   */
  boolean bucketsContains(Integer bucket) {
    // Half-open test: with min 10 and max 30, buckets 10 through 29 match and 30 does not.
    if (bucketMinValue <= bucket && bucket < bucketMaxValue) {
      return true;
    }
    return false;
  }
  
  boolean divisionEquals(String division){
	  // Calls equals on its own division, so that field must be set before divert runs.
	  if(this.division.equals(division)){
		  return true;
	  }else{
		  return false;
	  }
  }

  Integer getExpId() {
    return expId;
  }

  public void setExpId(Integer expId) {
    this.expId = expId;
  }

  String getLayerName() {
    return layerName;
  }

  public void setLayerName(String layerName) {
    this.layerName = layerName;
  }

  Integer getBucketMinValue() {
    return bucketMinValue;
  }

  public void setBucketMinValue(Integer bucketMinValue) {
    this.bucketMinValue = bucketMinValue;
  }

  Integer getBucketMaxValue() {
    return bucketMaxValue;
  }

  public void setBucketMaxValue(Integer bucketMaxValue) {
    this.bucketMaxValue = bucketMaxValue;
  }

  String getDivision() {
    return division;
  }

  public void setDivision(String division) {
    this.division = division;
  }

  String getCondition() {
    return condition;
  }

  public void setCondition(String condition) {
    this.condition = condition;
  }

  public void addFlags(String flagKey, String flagValue) {
    this.flags.put(flagKey, flagValue);
  }

  Date getStart() {
    return start;
  }

  public void setStart(Date start) {
    this.start = start;
  }

  Date getStop() {
    return stop;
  }

  public void setStop(Date stop) {
    this.stop = stop;
  }

  HashMap<String, String> getFlags() {
    return flags;
  }

  void setFlags(HashMap<String, String> flags) {
    this.flags = flags;
  }

  Set<String> getWhiteList() {
    return whiteList;
  }

  void setWhiteList(Set<String> whiteList) {
    this.whiteList = whiteList;
  }
  
}
