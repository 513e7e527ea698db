/*
 * Test request with a fixed uuid and request time, plus write, which stores text as a UTF-8 file
 * in a directory, overwriting any earlier file, and returns its path for ExperimentSpaceBuilder.
 */
package com.melrovel.experiment;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/** 测试用的request，以及把配置文本写入文件的辅助方法. */
class TestRequest extends ExperimentRequest {

  private final String uuid;

  private final Date time;

  TestRequest(String uuid, Date time) {
    this.uuid = uuid;
    this.time = time;
  }

  TestRequest(String uuid) {
    // The time is taken when the request is constructed, not each time it is read.
    this(uuid, new Date());
  }

  @Override
  public String getExperimentUuid() {
    return uuid;
  }

  @Override
  public Date getExperimentRequestTime() {
    return time;
  }

  static String write(File dir, String name, String text) throws IOException {
    File file = new File(dir, name);
    Files.asCharSink(file, Charsets.UTF_8).write(text);
    return file.getPath();
  }
}
