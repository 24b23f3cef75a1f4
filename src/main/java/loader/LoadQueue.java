package loader;

/**
 * The reader creates one and hands it to the resume dialog; nothing calls a member of it.
 */
public class LoadQueue {
}
