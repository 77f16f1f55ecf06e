package neon.core.synchronize.language;

/**
 * Podczas wyboru jêzyka u¿ytkownik da³ "Pomiñ".
 */
public class SkipLanguageChoiceEvent {

}
