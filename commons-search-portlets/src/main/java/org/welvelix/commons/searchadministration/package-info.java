/**
 * Declares this package a Juzu application served as a portlet, with no extra service bindings.
 */
@juzu.Application
@Portlet
package org.welvelix.commons.searchadministration;

import juzu.plugin.portlet.Portlet;
