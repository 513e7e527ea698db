/*
 * Names of the three division kinds; DIVISIONS fixes the order in which divertFlow tries them in
 * each layer: UUID, then UUIDDAY, then RANDOM.
 */
package com.melrovel.experiment;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;

/**
 * 常量
 */
public class ExperimentConstant {

  static final String DIVISION_UUID = "UUID";

  static final String DIVISION_UUIDDAY = "UUIDDAY";

  static final String DIVISION_RANDOM = "RANDOM";

  static final ImmutableList<String> DIVISIONS = ImmutableList.copyOf(
      Arrays.asList(DIVISION_UUID, DIVISION_UUIDDAY, DIVISION_RANDOM));



}
