package jp.co.midavex.core;

public class KeyValueMap extends Base64Map{

}
