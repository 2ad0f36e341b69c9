/*
 * Exposes one endpoint that reads table metadata for a MySQL database described in the request
 * body and returns the generated sources as a zip download. GeneratorService does both the
 * metadata lookup and the zip building. Between those two calls, the controller only strips the
 * optional prefix from each class name, then writes the bytes to the response.
 */
package com.example.generator.controller;

import cn.hutool.core.util.StrUtil;

import com.example.generator.pojo.DataTable;
import com.example.generator.pojo.DateSource;
import com.example.generator.service.GeneratorService;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GeneratorController {

    private static final Logger log = LoggerFactory.getLogger(GeneratorController.class);

    @Autowired
    private GeneratorService generatorService;

    @GetMapping("/")
    public void generator(HttpServletResponse resp, @RequestBody DateSource dateSource) {
        List<DataTable> tables = generatorService.getTables(dateSource);
        // With prefix "t_", class name "t_order" becomes "order" and is later turned into "Order".
        // Names without the prefix are left as they are.
        if (dateSource.getFilterPrefix() != null) {
            tables.forEach(s -> s.setClassName(StrUtil.removePrefix(s.getClassName(), dateSource.getFilterPrefix())));
        }

        try {
            byte[] data = generatorService.generateCode(tables, dateSource.getBasePackage());
            // Headers are set before any bytes are written, because writing the body commits the
            // response.
            resp.setHeader("Content-Disposition", "attachment; filename=\"modules.zip\"");
            resp.setHeader("Content-Type", "application/zip");
            IOUtils.write(data, resp.getOutputStream());
            resp.flushBuffer();
        } catch (RuntimeException | IOException e) {
            log.error(e.toString());
            throw new RuntimeException();
        }
    }
}
