package com.zalrobex.cattleprinter.util.language;

/**
 * 应用支持的语言，值为保存在SpUtil中的语言标签
 */
public enum LanguageType {

    CHINESE_CN("zh"),
    ENGLISH("en");

    private final String language;

    LanguageType(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
