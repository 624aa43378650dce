/**
 * Declares this package a Juzu application served as a portlet, with a binding that makes
 * SettingService available for injection into it.
 */
@juzu.Application
@Portlet
@Bindings(@Binding(SettingService.class))
package org.welvelix.commons.quicksearch;

import juzu.plugin.binding.Binding;
import juzu.plugin.binding.Bindings;
import juzu.plugin.portlet.Portlet;

import org.welvelix.commons.api.settings.SettingService;
