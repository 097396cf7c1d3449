/*
 * Single entry point of the transfer tool, reached through getInstance, holding one context,
 * service, HTTP helper and class generator. initialize must run first: it validates and stores the
 * module settings, registers the module with the transfer server, caches the supported platforms,
 * fills the context with listeners from annotated classes and from classes generated for annotated
 * methods, then hands the context to the service. Later calls work on that shared context:
 * accountSorting checks platforms before sorting, distribute and duplicate send messages after
 * making sure the module is registered, and setReqTransfer clears the request flag, as the aspect
 * listener does on receipt.
 */
package com.ralvalor.transfer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvalor.common.logger.LoggerUtil;
import com.ralvalor.transfer.annotation.TransferComponent;
import com.ralvalor.transfer.annotation.TransferMethod;
import com.ralvalor.transfer.asm.AsmTransferListenerGenerator;
import com.ralvalor.transfer.asm.TransferASMClassLoader;
import com.ralvalor.transfer.context.TransferContext;
import com.ralvalor.transfer.entity.Account;
import com.ralvalor.transfer.exception.BaseException;
import com.ralvalor.transfer.exception.ParameterException;
import com.ralvalor.transfer.exception.UnsupportedException;
import com.ralvalor.transfer.service.TransferService;
import com.ralvalor.transfer.service.impl.TransferServiceImpl;
import com.ralvalor.transfer.util.HttpUtils;
import com.ralvalor.transfer.util.Utils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.reflections.scanners.TypeAnnotationsScanner;

/**
 * <b>功能：业务迁移工具的对外接口，单例模式</b><p>
 */
public class Transfer {

    private final TransferContext context = new TransferContext();
    private final TransferService service = new TransferServiceImpl();
    private final HttpUtils httpUtils = new HttpUtils();
    private final AsmTransferListenerGenerator generator = new AsmTransferListenerGenerator(new TransferASMClassLoader());

    public static Transfer getInstance(){
        return InstanceFactory.instance;
    }

    private static class InstanceFactory{
        /**
         * Holder-class idiom: the JVM creates the instance once, lazily and thread-safely, on the
         * first getInstance call.
         */
        private static final Transfer instance = new Transfer();
    }

    /**
     * <b>初始化工具依赖的环境变量参数，向传输中心注册、获取支持的平台、注册监听器并初始化业务服务</b><p>
     *
     * @param platform  当前模块所属的平台
     * @param module    当前模块标识
     * @param nameServerAddr    namesrv地址
     * @param path  包路径（把path下的业务注入transferContext中）
     * @param tfServerAddr  传输中心路由地址，调用传输中心API的地址前缀
     * @return 业务服务是否初始化成功
     */
    public boolean initialize(String platform, String module, String nameServerAddr, String path, String tfServerAddr){
        // Only module and nameServerAddr are required; platform and tfServerAddr are stored even
        // when empty.
        if (StringUtils.isEmpty(module)) {
            LoggerUtil.error("The module is empty.");
            return false;
        }

        if (StringUtils.isEmpty(nameServerAddr)) {
            LoggerUtil.error("The nameServerAddr is empty.");
            return false;
        }

        // The context is filled before the steps below, which read their targets from it;
        // registration and platform-fetch failures are only logged, so initialization goes on.
        context.setCurrentPlatfrom(platform);
        context.setCurrentModule(module);
        context.setNameServerAddr(nameServerAddr);
        context.setTransferServerAddr(tfServerAddr);
        //将模块注册到传输中心路由
        registerToTransferServer();
        //将模块的业务所属的平台抽取保存到环境中
        initSupportedPlatforms();
        //发现实现接口的Bean，并且存储到transferContext中
        addListenersToContext(path);
        //处理方法注解的Bean，利用ASM生成对应的实现接口的class，然后存储到transferContext中
        generatedMethodClasses(path);

        // 初始化业务服务
        return service.initialize(context);
    }

    /**
     * <b>账号分类</b><p>
     *
     * @param orgAccounts 账号列表
     * @return 账号分类结果， key: platform,value: accounts
     * @throws BaseException 账号列表为空或包含不支持的平台时抛出异常
     */
    public Map<String,Set<Account>> accountSorting(List<Account> orgAccounts) throws BaseException{
        if (orgAccounts != null && !orgAccounts.isEmpty()) {
            try{
                // The cached platform set is tried first; if an account's platform is missing, the
                // set is fetched again from the server and checked once more, and a second
                // UnsupportedException propagates. Example: cache {A}, an account on B, server now
                // returns {A, B}: sorting proceeds.
                checkSupportedPlatforms(context.getPlatforms(), orgAccounts);
            }catch (UnsupportedException e) {
                checkSupportedPlatforms(initSupportedPlatforms(), orgAccounts);
            }
            return service.accountSorting(orgAccounts);
        }else{
            LoggerUtil.warn("orgAccounts is empty.");
            // A null or empty list is rejected with ParameterException rather than returning an
            // empty map.
            throw new ParameterException("orgAccounts is empty.");
        }
    }

    /**
     * <b>返回支持的用户平台标识</b><p>
     * @return Set<String> platforms
     */
    public Set<String> getSupportedPlatforms(){
        Set<String> platforms = context.getPlatforms();
        if (platforms.isEmpty()){
            // An empty cache triggers a fetch; the result may still be empty when the server call
            // fails, and it is cached only if non-empty.
            platforms = initSupportedPlatforms();
        }
        return platforms;
    }

    /**
     * <b>把flag作为标识，发送消息给下游的主键</b><p>
     * @param flag:与channel对应，标识
     * @param body：为json转换后的字符串
     * @param result：业务方法返回的对象信息
     */
    public void distribute(String flag, String body, Object result) {
        // All three arguments are required; an empty flag or body, or a null result, throws before
        // any message is sent.
        if (StringUtils.isEmpty(flag) || StringUtils.isEmpty(body) || result == null) {
            LoggerUtil.warn("params error: flag, body or result is empty.");
            throw new ParameterException();
        }

        //确保在模块中初始化方法时注册过
        if (!context.isRegisted()) {
            // Registration is retried on every send until one succeeds, since the flag is set only
            // on a success code.
            registerToTransferServer();
        }

        service.distribute(flag, body, result);
    }

    /**
     * <b>把flag作为标识，发送广播消息给下游的主键</b><p>
     * @param flag:与channel对应，标识
     * @param body：为json转换后的字符串
     * @param result：业务方法返回的对象信息
     */
    public void duplicate(String flag, String body, Object result) {
        if (StringUtils.isEmpty(flag) || StringUtils.isEmpty(body) || result == null) {
            LoggerUtil.warn("params error: flag, body or result is empty.");
            throw new ParameterException();
        }

        //确保在模块中初始化方法时注册过
        if (!context.isRegisted()) {
            registerToTransferServer();
        }

        // Shares distribute's argument checks and lazy registration; only the service call
        // differs.
        service.duplicate(flag, body, result);
    }


    /**
     * <b>校验当前请求是否是工具发送的真实业务请求</b><p>
     * @return true:是工具发送的请求 ,false：不是 是调用者再次调用
     */
    public boolean checkIsTransferReq(){
        return context.getIsTransfer();
    }

    /**
     * 标记接收端是第一次接收到业务消息，业务方法不用在调用了
     */
    public void setReqTransfer() {
        // Clearing the flag makes later checkIsTransferReq calls return false; the aspect listener
        // does this on receipt before running the business method.
        context.setIsTransfer(false);
    }

    /**
     * <b>私有构造器</b><p>
     */
    private Transfer(){
    }

    /**
     * 检查可支持的平台是否可以处理orgAccounts中可能出现的平台， 如果不包含，则抛出异常。
     *
     * @param supportedPlatforms    支持的平台
     * @param orgAccounts           账号列表
     * @throws UnsupportedException 包含着不支持的平台时抛出异常
     */
    private void checkSupportedPlatforms(Set<String> supportedPlatforms,
                                         List<Account> orgAccounts)
            throws UnsupportedException {
        for (Account account : orgAccounts) {
            // Stops at the first account whose platform is not in the set; an empty set rejects
            // every account.
            if( ! supportedPlatforms.contains(account.getPlatform())) {
                throw new UnsupportedException();
            }
        }
    }

    /**
     * 向传输中心路由注册本模块
     */
    private void registerToTransferServer() {
        LoggerUtil.info("register module:{} into transfer-server...", context.getCurrentModule());
        try{
            // The module identifier is posted as the request body.
            String response = httpUtils.post(context.getRegisterApiAddr(), context.getCurrentModule());
            LoggerUtil.warn("response:{}", response);
            JSONObject respJsonObj = JSONObject.parseObject(response);
            if(respJsonObj != null){
                // A response without a code field fails when the Long is unboxed into long; that
                // exception, like any network or parse error, is only logged and leaves the module
                // unregistered.
                long code = respJsonObj.getLong(HttpUtils.RESPONSE_CODE);
                if(code == HttpUtils.SUCCESS){
                    // 将标注注册成功
                    context.setRegisted(true);
                }
            }
        }catch(Exception e){
            LoggerUtil.error("exception detail: {}", Utils.getStackTrace(e));
        }
    }

    /**
     * <b>将接口实现类放入到transferContext中去</b><p>
     * @param path：实现类的包路径
     */
    private void addListenersToContext(String path) {
        // 扫描各个模块的类文件中的@TransferComponent 对应的实例对象，注册到transferContext中
        Reflections reflections = new Reflections(path);
        // Each annotated class needs a public no-argument constructor, because it is created with
        // newInstance.
        Set<Class<?>> classSet = reflections.getTypesAnnotatedWith(TransferComponent.class);
        for (Class<?> clazz: classSet){
            TransferComponent component = clazz.getAnnotation(TransferComponent.class);
            // Empty or repeated flags throw RuntimeException, which is not caught here and aborts
            // initialize; a failed instantiation is only logged and that class is skipped.
            if (StringUtils.isEmpty(component.flag())){
                throw new RuntimeException("listener's flag can't be empty");
            }

            if (context.getListener(component.flag()) != null){
                throw new RuntimeException("listener's flag is duplicated");
            }

            try {
                context.addListener(component.flag(), (TransferListener) clazz.newInstance());
            } catch (Exception e) {
                LoggerUtil.error("exception detail: {}", Utils.getStackTrace(e));
            }
        }
    }

    /**
     * 从传输中心路由获取本工具支持的用户平台标识,获取到非空结果时保存到环境中
     *
     * @return Set<String> 支持的用户平台标识集合，获取失败时为空集合
     */
    private Set<String> initSupportedPlatforms(){
        LoggerUtil.info("init supported platforms from transfer-server...");
        Set<String> platforms = new HashSet<>();
        try{
            String response = httpUtils.get(context.getSupportedPlatformsAddr());
            LoggerUtil.warn("response:{}", response);
            JSONObject respJsonObj = JSONObject.parseObject(response);
            if(respJsonObj == null){
                return platforms;
            }

            // Each early return leaves the cached platforms unchanged and yields an empty set.
            long code = respJsonObj.getLong(HttpUtils.RESPONSE_CODE);
            if(code != HttpUtils.SUCCESS){
                return platforms;
            }

            String data = respJsonObj.getString(HttpUtils.RESPONSE_DATA);
            if(StringUtils.isEmpty(data)){
                LoggerUtil.warn("get supported platforms is empty.");
                return platforms;
            }

            JSONArray dataArray = JSONArray.parseArray(data);
            if(dataArray == null || dataArray.isEmpty()){
                LoggerUtil.warn("parse data into the JSONArray is empty.");
                return platforms;
            }

            // Each array entry contributes its platformName field; repeated names collapse in the
            // set, so two entries naming A and one naming B give {A, B}.
            for(int i = 0; i < dataArray.size(); i++){
                JSONObject platform = dataArray.getJSONObject(i);
                platforms.add(platform.getString("platformName"));
            }

            if(!platforms.isEmpty()){
                // Only a non-empty result replaces the cache, so a failed fetch never clears
                // previously known platforms.
                context.setPlatforms(platforms);
            }
        }catch(Exception e){
            LoggerUtil.error("exception detail: {}", Utils.getStackTrace(e));
        }

        return platforms;
    }

    /**
     * <b>利用方法注解，生成接口实现类</b><p>
     * @param path：注解的包路径
     */
    private void generatedMethodClasses(String path){
        Reflections reflections = new Reflections(path,new MethodAnnotationsScanner(), new TypeAnnotationsScanner());
        Set<Method> methodSet = reflections.getMethodsAnnotatedWith(TransferMethod.class);
        for (Method method : methodSet){
            TransferMethod transferMethod = method.getAnnotation(TransferMethod.class);
            // Each annotated method gets its own generated listener class, keyed by transferName.
            Class<?> aClass = generator.generateBussinesssClass(method, transferMethod.transferName(), transferMethod.generateType());
            try {
                TransferListener listener = (TransferListener) aClass.newInstance();
                // A new preload service is created from preClass for each method, and the
                // preloader and config are set before the listener is registered, because its
                // execute methods read both.
                listener.setPreloadService(transferMethod.preClass().newInstance());
                listener.initCfg(transferMethod);
                // Any failure while instantiating or configuring is logged and that method is
                // skipped, so initialize still continues.
                context.addListener(transferMethod.transferName(), listener);
            } catch (Exception e) {
                LoggerUtil.error("exception detail: {}", Utils.getStackTrace(e));
            }
        }
    }

    /**
     * <b>关闭应用时调用</b><p>
     */
    public void shutdown(){
       // Delegates shutdown to the service created with this singleton.
       service.shutdown();
    }

    public static void main(String[] args){
        // Runs initialize with fixed literal arguments, scanning the com.ralvalor package.
        Transfer.getInstance().initialize("sjw","bb","cc","com.ralvalor","dd");
    }
}
