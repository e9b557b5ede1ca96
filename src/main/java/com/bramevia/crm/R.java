package com.bramevia.crm;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_fieldline = 2130968582;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131296256;
  }

  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 2131427328;
  }
}
