/*
 * Binds the settings under the generator prefix into a Spring bean: the classpath folder that
 * holds the templates, and a map from each template file name to the output path it is written to.
 * Both fields stay null until Spring binds them through the setters.
 */
package com.example.generator.config;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 模板位置与文件路径配置
 */
@Component
@ConfigurationProperties(prefix = "generator")
public class GeneratorProperties {

    /**
     * 模板所在的 classpath 目录
     */
    private String templateLocation;

    /**
     * 模板文件名 -> 生成文件路径，可用 #{className}、#{packagePath}、#{pageName}
     */
    private Map<String, String> fileMap;

    public String getTemplateLocation() {
        return templateLocation;
    }

    public void setTemplateLocation(String templateLocation) {
        this.templateLocation = templateLocation;
    }

    /**
     * Returns the bound map itself, so every caller shares the same instance.
     */
    public Map<String, String> getFileMap() {
        return fileMap;
    }

    public void setFileMap(Map<String, String> fileMap) {
        this.fileMap = fileMap;
    }
}
