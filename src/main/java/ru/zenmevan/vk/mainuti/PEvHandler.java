package ru.zenmevan.vk.mainuti;

public interface PEvHandler {
    // получить уникальный идентификатор текущего объекта
    default int GetUniqueId() {
        // Based on identity, and two distinct objects can still share this value.
        return System.identityHashCode(this);
    }

    /**
     * обработка событий по таймеру
     *
     * @param id идентификатор таймера
     */
    default void OnTimer(int id) {
    }

    /**
     * вызывается при смене настроечных опций
     */
    default void OnOptionsChange() {
    }

    // обработка пользовательского события
    default void OnCustomEvent(int id, int param1, int param2) {
    }
}
