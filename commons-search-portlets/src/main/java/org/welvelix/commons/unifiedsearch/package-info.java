/**
 * Declares this package a Juzu application exposed as a portlet, with a binding that makes
 * SettingService injectable inside the application.
 */
@juzu.Application
@Portlet
@Bindings(@Binding(SettingService.class))
package org.welvelix.commons.unifiedsearch;

import juzu.plugin.binding.Binding;
import juzu.plugin.binding.Bindings;
import juzu.plugin.portlet.Portlet;

import org.welvelix.commons.api.settings.SettingService;
