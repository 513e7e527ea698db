/*
 * A named check run against a request while an experiment's condition expression is evaluated.
 */
package com.melrovel.experiment;

/**
 * 自定义实验条件接口
 */
public interface ExperimentCondition {


  Boolean satisfied(Object request);

}
