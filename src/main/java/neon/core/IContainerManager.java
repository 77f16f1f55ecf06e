package neon.core;

/**
 * Interfejs wyspecjalizowanych klas, które za zadanie mają wyświetlanie w kontenerze specyficznych danych.
 */
public interface IContainerManager {
}
