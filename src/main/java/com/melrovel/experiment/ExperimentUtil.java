/*
 * Static helpers that read configuration text as UTF-8 lines, either from a local file path or
 * from a URL, and then tidy those lines. Both readers log any failure and return an empty list
 * instead of throwing, so callers always get a list. filterLines then trims each line, keeping the
 * order and dropping blank lines and '#' comment lines.
 */
package com.melrovel.experiment;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置文件读取工具,所有方法均为static
 */
public class ExperimentUtil {

  private static Logger logger = LoggerFactory.getLogger(ExperimentUtil.class);

  /**
   * 过滤配置行：去掉首尾空白，跳过空行和以'#'开头的注释行.
   *
   * @param lines
   *          原始行
   * @return 保持原顺序的有效行
   */
  static List<String> filterLines(List<String> lines) {
    List<String> result = Lists.newArrayList();
    for (String line : lines) {
      // Trimming comes first, so an indented "  # note" still counts as a comment and a
      // whitespace-only line counts as blank.
      String trimmed = line.trim();
      if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
        result.add(trimmed);
      }
    }
    return result;
  }

  /**
   * 读取本地配置文件(UTF-8).
   *
   * @param path
   *          本地文件路径
   * @return 文件的所有行，读取失败时返回空列表
   */
  static List<String> getFileFromLocal(String path) {
    try {
      // Catching Exception also covers a path that does not exist, which yields an empty list.
      return Files.readLines(new File(path), Charsets.UTF_8);
    } catch (Exception e) {
      logger.error("[严重异常]读取本地配置文件失败：{}", path, e);
      return Lists.newArrayList();
    }
  }

  /**
   * 读取http://地址上的配置文件(UTF-8).
   *
   * @param url
   *          http地址
   * @return 文件的所有行，读取失败时返回空列表
   */
  static List<String> getRemoteFile(String url) {
    try {
      // A malformed address makes new URL throw, which the same catch turns into an empty list.
      return Resources.readLines(new URL(url), Charsets.UTF_8);
    } catch (Exception e) {
      logger.error("[严重异常]读取远程配置文件失败：{}", url, e);
      return Lists.newArrayList();
    }
  }
}
