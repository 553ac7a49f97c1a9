/*
 * Names the elements of the portal's component marks; a setting "mark." followed by one of these
 * values selects it as an exact string, so a key for TEMPLATE_EVALUATE does not cover
 * TEMPLATE_EVALUATE_PARSE.
 */
package com.elbedor.lib.log.profilerconstants;

/**
 * The marks of the portal's components.
 */
public class ComponentsConstants {

	public static final String PORTLET_RENDER_INSTANCE = "Portlet.render/instance";

	public static final String PORTLET_PROCESSACTION_INSTANCE = "Portlet.processAction/instance";

	public static final String PLUGIN_RENDER_INSTANCE = "Plugin.render/instance";

	public static final String PLUGIN_PROCESSACTION_INSTANCE = "Plugin.processAction/instance";

	public static final String FORMPLUGIN_COMPONENT_RENDER = "FormPlugin2/Component.render";

	public static final String FORMPLUGIN_LOADPARAMETERVALUES = "FormPlugin2.processAction/loadParameterValues";

	public static final String FORMPLUGIN_ONLOADFINISHED = "FormPlugin2.processAction/onLoadFinished";

	public static final String FORMPLUGIN_PROCESSFORMACTIONS = "FormPlugin2.processAction/processFormActions";

	/**
	 * The parse and render elements are separate from evaluate; which mark is the mother of which
	 * comes only from the order of begin and end calls, not from the shared prefix.
	 */
	public static final String TEMPLATE_EVALUATE = "TemplateEngine2/VelocityTemplateProcessor.translate/evaluate";

	public static final String TEMPLATE_EVALUATE_PARSE = "TemplateEngine2/VelocityTemplateProcessor.translate/evaluate/parse";

	public static final String TEMPLATE_EVALUATE_RENDER = "TemplateEngine2/VelocityTemplateProcessor.translate/evaluate/render";

	public static final String TEMPLATE_IMPPROVIDER_GET = "TemplateEngine2/ImpProvider.get";

	public static final String TEMPLATE_TRANSLATETEMPLATESOURCE = "TemplateEngine2/VelocityTemplateProcessor.translateTemplateSource";

	/**
	 * Queries and updates, with and without a handle, are four separate elements, each included or
	 * excluded on its own; excluding mark.DB.query_with_handle still records
	 * DB.update_with_handle.
	 */
	public static final String DB_QUERY_WITH_HANDLE = "DB.query_with_handle";

	public static final String DB_QUERY_WITHOUT_HANDLE = "DB.query_without_handle";

	public static final String DB_UPDATE_WITH_HANDLE = "DB.update_with_handle";

	public static final String DB_UPDATE_WITHOUT_HANDLE = "DB.update_without_handle";

	public static final String I18NSTRING_TOSTRING = "I18nString.toString";

	public static final String PLUGGABLE_ACTION_INVOKE = "ViewPlugin/ActionInvoker.invoke";
}
