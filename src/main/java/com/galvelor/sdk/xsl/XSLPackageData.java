/*
 * Builds PJL byte streams that switch a printer into the XSL language and wrap caller text in an
 * XSET or an XQUERY block. Both methods emit one frame: the PARSER_UEL sequence, ENTER
 * LANGUAGE=XSL, a start line, the text, an end line, then PARSER_UEL again.
 */
package com.galvelor.sdk.xsl;

public class XSLPackageData {

	private final static String PARSER_UEL = "\u001B%-12345X";
	private final static String PARSER_ENTER_LANGUAGE = "@PJL ENTER LANGUAGE=";
	private final static String PARSER_ENTER_XSL = "XSL\r\n";
	private final static String SET_START_CMD = "@PJL XSET START\r\n";
	private final static String SET_END_CMD = "@PJL XSET END\r\n";

	private final static String QUERY_START_CMD = "@PJL XQUERY START\r\n";
	private final static String QUERY_END_CMD = "@PJL XQUERY END\r\n";

	/**
	 * 包装XQSet命令
	 * 
	 * @param data
	 *            xsl文本内容
	 * @return 设置命令数据
	 */
	public static byte[] packageSetCmd(String data) {
		StringBuilder sb = new StringBuilder();
		sb.append(PARSER_UEL);
		sb.append(PARSER_ENTER_LANGUAGE).append(PARSER_ENTER_XSL);
		sb.append(SET_START_CMD);
		// No line break is added after data, so the end command follows its last character
		// directly.
		sb.append(data);
		sb.append(SET_END_CMD);
		sb.append(PARSER_UEL);

		// getBytes() with no argument encodes using the platform default charset.
		return sb.toString().getBytes();
	}

	/**
	 * 包装XQUERY命令
	 * 
	 * @param query
	 *            xsl文本内容
	 * @return 查询命令数据
	 */
	public static byte[] packageQueryCmd(String query) {
		StringBuilder sb = new StringBuilder();
		sb.append(PARSER_UEL);
		sb.append(PARSER_ENTER_LANGUAGE).append(PARSER_ENTER_XSL);
		sb.append(QUERY_START_CMD);
		sb.append(query);
		sb.append(QUERY_END_CMD);
		sb.append(PARSER_UEL);

		return sb.toString().getBytes();
	}
}
