/*
 * Groups string constants into seven nested interfaces: share types, user account types, share
 * channels, sex, comment types, language codes and image file suffixes.
 */
package cn.com.dallanor.constants;

public class Constants {
    
    public interface ShareType {
        String WEATHER = "Weather";
        String WARNING = "Warning";
    }
    
    public interface UserType {
        String WEIXIN = "WeiXin";
        String TENCQQ = "TencQQ";
        String SINAWEIBO = "SinaWeibo";
        String CHINAWEATHER = "ChinaWeather";
        String RENRWEB = "RenrWeb";
    }
    
    /**
     * "WeiXin", "RenrWeb" and "SinaWeibo" are the same strings as in UserType, so a value alone
     * cannot tell a channel from a user type.
     */
    public interface Channel {
        String WEIXIN = "WeiXin";
        String TENCWEIBO = "TencWeibo";
        String QZONE = "Qzone";
        String RENRWEB = "RenrWeb";
        String SINAWEIBO = "SinaWeibo";
        String EMAIL = "Email";
        String SMS = "SMS";
    }
    
    public interface Sex {
        String MALE = "male";
        String FEMALE = "female";
    }
    
    public interface CommentType {
        String TEXT = "text";
        String VOICE = "voice";
    }
    
    public interface Language {
        String ZH_CN = "zh_cn";
        String EN = "en";
    }
    
    /**
     * Suffixes are lowercase and have no leading dot.
     */
    public interface ImageSuffix {
        String JPG = "jpg";
        String JPEG = "jpeg";
        String PNG = "png";
    }
}
