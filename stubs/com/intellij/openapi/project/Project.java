/* Stand-in for the IDE's Project (see README): one open project folder with its message bus and its
 * project-level services (their state saved under the config folder, per project base path). */
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceContainer;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;

import java.nio.file.Path;
import java.nio.file.Paths;

public class Project implements Disposable {
    private final String name;
    private final String basePath;
    private final MessageBus messageBus = new MessageBus();
    private final ServiceContainer services;

    public Project(String name, String basePath) {
        this.name = name;
        this.basePath = basePath == null ? null : basePath.replace('\\', '/');
        this.services = new ServiceContainer(this, this, () -> ServiceContainer.configDir().resolve("projects").resolve(stateFolderName()));
        Disposer.register(ApplicationManager.getApplication(), this);
    }

    public String getName() {
        return name;
    }

    public String getBasePath() {
        return basePath;
    }

    public MessageBus getMessageBus() {
        return messageBus;
    }

    /** The project's service of this class, created on first request. */
    public <T> T getService(Class<T> serviceClass) {
        return services.getService(serviceClass);
    }

    public boolean isDisposed() {
        return Disposer.isDisposed(this);
    }

    /** An expiry condition for Application.invokeLater: true once the project is disposed. */
    public Condition<?> getDisposed() {
        return o -> isDisposed();
    }

    /** Writes the state of every created project-level PersistentStateComponent. */
    public void save() {
        services.save();
    }

    /** Disposes the project's services (through Disposer), then the project. */
    @Override
    public void dispose() {
        if (!Disposer.isDisposed(this)) Disposer.dispose(this);
    }

    /** The folder name of this project's saved state: the folder's name plus a hash of its base path. */
    private String stateFolderName() {
        if (basePath == null) return name.replaceAll("[^\\w.-]", "_");
        Path folder = Paths.get(basePath).getFileName();
        String shown = folder == null ? "root" : folder.toString().replaceAll("[^\\w.-]", "_");
        return shown + "." + Integer.toHexString(basePath.hashCode());
    }

    @Override
    public String toString() {
        return "Project " + name + " (" + basePath + ")";
    }
}
