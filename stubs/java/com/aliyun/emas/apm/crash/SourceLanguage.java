// Stand-in for the Alicloud APM SDK: the language an exception comes from.
package com.aliyun.emas.apm.crash;

public enum SourceLanguage {
  Dart
}
