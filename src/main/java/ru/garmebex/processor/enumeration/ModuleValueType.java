package ru.garmebex.processor.enumeration;

/**
 * Describe of sub type of VALUE.
 * <dl>
 *  <dt>DEFAULT</dt><dd>simple value.</dd>
 *  <dt>IMAGE</dt><dd>link to image.</dd>
 *  <dt>PASSWORD</dt><dd>password.</dd>
 *  <dt>HTML</dt><dd>html tags in text.</dd>
 *  <dt>XML</dt><dd>XML.</dd>
 *  <dt>STRING</dt><dd>String.</dd>
 *  <dt>TEXT</dt><dd>Large text.</dd>
 *  <dt>TABLE</dt><dd>Table.</dd>
 * </dl>
 */
public enum ModuleValueType {
    /**
     * Sub type of a setting value, as returned by IModuleDefinitionSettingBean.getSubType().
     */
    DEFAULT,
    IMAGE,
    PASSWORD,
    HTML,
    XML,
    STRING,
    TEXT,
    TABLE
}
