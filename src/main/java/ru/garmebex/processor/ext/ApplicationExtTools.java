package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.IApplicationBean;

/**
 * Interface for <b>ApplicationService</b> that contains section for access GarmeBex application.
 *
 */
public interface ApplicationExtTools {

    String genPath(IApplicationBean application);

    String getNickName();

    /**
     * Prepare all application to closing
     */
    void prepareForClose();

    List<IApplicationBean> getAllWorkI();

    boolean isExecute(IApplicationBean application);

    void startAllAutoStartUp();

    void updateApplications();
    
    /**
     * Returns an empty Optional, not null, when no application has this id.
     */
    Optional<IApplicationBean> findOneI(Long applicationId);
}
