package org.welvelix.settings.jpa.dao;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.settings.jpa.entity.ContextEntity;

public class SettingContextDAO extends GenericDAOJPAImpl<ContextEntity, Long>
{
}
