/*
 * Imports integration scripts packaged as a zip on the classpath. Each non-directory entry creates
 * or updates the isc_apic_script whose number equals the entry name, with the entry's text as
 * content. A missing resource only logs a warning. An IOException logs an error and stops at that
 * entry, leaving scripts already saved in place.
 */
package kd.scm.pur.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 集成方案与API脚本导入：解压类路径下的压缩包，每个文件导入为集成脚本 isc_apic_script
 * （number 为文件名，content 为文本内容），同名的更新内容
 */
public class PurIscSchemaImportUtils {

    private static final Log log = LogFactory.getLog(PurIscSchemaImportUtils.class);

    public void decompressionFileAndImport(String resourcePath) {
        InputStream input = PurIscSchemaImportUtils.class.getClassLoader().getResourceAsStream(resourcePath);
        if (input == null) {
            log.warn("###集成脚本资源不存在：" + resourcePath);
            return;
        }
        // The UTF-8 charset decodes entry names. readAllBytes reads only the current entry,
        // because ZipInputStream reports end of stream at each entry boundary.
        try (ZipInputStream zip = new ZipInputStream(input, StandardCharsets.UTF_8)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    // Entry names keep any folder path, so nested files get numbers that include
                    // it.
                    importScript(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            log.error("###集成脚本导入失败：" + e.getMessage());
        }
    }

    private void importScript(String number, String content) {
        DynamicObject script = BusinessDataServiceHelper.loadSingle("isc_apic_script", "number,content",
                new QFilter("number", "=", number).toArray());
        if (script == null) {
            script = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
            script.set("number", number);
        }
        script.set("content", content);
        SaveServiceHelper.save(new DynamicObject[]{script});
    }
}
