// Stand-in for the Alicloud APM SDK: one stack frame of a recorded exception.
package com.aliyun.emas.apm.crash;

public final class StackFrame {
  public final String address;
  public final String file;
  public final String library;
  public final int line;
  public final String symbol;

  private StackFrame(Builder builder) {
    address = builder.address;
    file = builder.file;
    library = builder.library;
    line = builder.line;
    symbol = builder.symbol;
  }

  public static final class Builder {
    private String address;
    private String file;
    private String library;
    private int line;
    private String symbol;

    public Builder setAddress(String value) {
      address = value;
      return this;
    }

    public Builder setFile(String value) {
      file = value;
      return this;
    }

    public Builder setLibrary(String value) {
      library = value;
      return this;
    }

    public Builder setLine(int value) {
      line = value;
      return this;
    }

    public Builder setSymbol(String value) {
      symbol = value;
      return this;
    }

    public StackFrame build() {
      return new StackFrame(this);
    }
  }
}
