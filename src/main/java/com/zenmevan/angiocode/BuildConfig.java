package com.zenmevan.angiocode;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DiagnosticMode = true;
  public static final boolean FlushLogFile = true;
  public static final boolean FuncDiagnosticMode = true;
  public static final boolean HasNightTheme = false;
  public static final boolean RequiresFineLocation = false;
  public static final boolean TraceHTTPTraffic = true;
  public static final boolean TraceSQLRequests = true;
  public static final boolean UsePressure = false;
  public static final int ProductId = 75;
  public static final int[] ValidTargetIds = new int[] {-623247102, -16646350};
  public static final String RXCharacteristicUUID = "E63215E7-7003-49D8-96B0-B024798FB901";
  public static final String RTXServiceUUID = "E63215E5-7003-49D8-96B0-B024798FB901";
  public static final String FirmwareFile = "ac-301.bin";
  public static final String LogFileName = "AngioCode.log";
  public static final String ScriptsRoot = "https://scripts.example";
  public static final String ShortAppName = "AngioCode";
  public static final String TXCharacteristicUUID = "E63215E6-7003-49D8-96B0-B024798FB901";
  public static final String[] ValidDeviceNames = new String[] {"AngioCode"};
  public static final long TIMESTAMP = 1636632449220L;
  public static final String APPLICATION_ID = "com.zenmevan.angiocode";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.00.21";
  public static final int VERSION_CODE = 10021;
}
