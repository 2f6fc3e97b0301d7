/*
 * Singleton that loads the msgframe XML configuration and maps each queue and topic name to a
 * SubjectModel. The constructor picks the source from the msgframe.config.type system property: a
 * local classpath file, the amber config center or a remote HTTP service. When the property is
 * unset, it tries local, then remote, then the config center in turn. The parsed config is
 * validated by init, which fills the destinations map. The two updateConfig methods reload at run
 * time and put the previous cfg back on failure. The stream version also shuts down failed broker
 * pools and stops connections whose cluster and URL key the new config no longer uses.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.amber.core.AmberListener;
import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.IMsgframeModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.util.AmberUtil;
import com.ai.aif.msgframe.common.util.HttpRequest;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asiainfo.msgframe.Centers.Center;
import com.asiainfo.msgframe.Clusters.Cluster;
import com.asiainfo.msgframe.Destination;
import com.asiainfo.msgframe.MsgframeCfg;
import com.asiainfo.msgframe.MsgframeCfgDocument;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.activemq.ActiveMQConnection;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ContainerModel implements IMsgframeModel {
	private final static Logger log = LoggerFactory
			.getLogger(ContainerModel.class);
	private final static String CONFIG_TYPE = "msgframe.config.type";
	/**
	 * Replaced wholesale by getRemoteConfig with the parsed remote result; its "msgframe-config"
	 * entry holds the XML text.
	 */
	public static Map<String, String> configMap = new HashMap<String, String>();
	/**
	 * Static, so getCfg returns whatever the constructor or the latest updateConfig last set.
	 */
	private static MsgframeCfg cfg;
	/**
	 * Queues and topics share one key space; because topics are put after queues, a topic with a
	 * queue's name replaces it.
	 */
	protected Map<String, SubjectModel> destinations = new ConcurrentHashMap<String, SubjectModel>();

	/**
	 * Every Exception is caught and only logged, so getInstance always returns an instance,
	 * possibly with an empty destinations map.
	 */
	private ContainerModel() {
		try {
			String configType = System.getProperty(CONFIG_TYPE);
			InputStream is = null;
			// 判断启动参数加载方式
			if (StringUtils.isNotBlank(configType)) {
				log.error("运行参数加载方式为:" + configType);
				if (configType.equals("local")) {
					// 采用local方式加载msgframe-config.xml形成配置文件
					is = Thread.currentThread().getContextClassLoader()
							.getResourceAsStream("msgframe-config.xml");
				} else if (configType.equals("amber")) {
					// 采用configcenter方式加载
					try {
						// 1.初始化EnvironmentConfig类
						if (AmberUtil.getInitialized().compareAndSet(false,
								true)) {
							AmberUtil.initEnvironmentConfig();
						}

						// 2.注册到config center
						AmberListener.getInstance().initRemote();
						// 3.从config center拉取配置文件并返回InputStream流
						is = GetFilesPathValue.getInstance()
								.getInputStreamConfig(
										System.getProperty("msgframe.config.path"),
										"UTF-8");
					} catch (Exception e) {
						// Wrapped here, then caught by the outer catch and only logged.
						throw new MsgFrameClientException(
								"初始化配置中心远程实例出现异常", e);
					}
				} else if (configType.equals("remote")) {
					String config = getRemoteConfig();
					is = new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8));
				} else {
					throw new MsgFrameClientException(
							"参数加载方式配置不正确，请检查环境变量msgframe.config.type是否是local、amber、remote中的一种");
				}
			} else {
				// Each source is tried only while is is still null, and each failure is logged
				// before the next is attempted.
				log.info("未配置参数加载方式，尝试从本地local初始化配置");
				try {
					is = Thread.currentThread().getContextClassLoader()
							.getResourceAsStream("msgframe-config.xml");
				} catch (Exception e) {
					log.info("尝试从本地local初始化配置异常", e);
				}
				if (null == is) {
					log.info("尝试从远程以remote方式初始化配置");
					try {
						String config = getRemoteConfig();
						is = new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8));
					} catch (Exception e) {
						log.error("尝试从远程以remote方式初始化配置异常", e);
					}
				}
				if (null == is) {
					try {
						AmberListener.getInstance().initRemote();
						is = GetFilesPathValue.getInstance()
								.getInputStreamConfig();
					} catch (Exception e) {
						log.error("尝试从配置中心amber初始化远程实例出现异常", e);
					} catch (Throwable e) {
						log.error("尝试从配置中心amber初始化远程实例出现异常", e);
					}
				}
			}
			log.info("开始启动msgframe进程...");
			if (is != null) {
				// try-with-resources closes the stream right after parsing; init works from the
				// parsed cfg alone.
				try (InputStream config = is) {
					cfg = MsgframeCfgDocument.Factory.parse(config).getMsgframeCfg();
				}
				init();
				log.error("启动msgframe进程成功");
			} else {
				
				// No config means destinations stays empty and findDestination throws for every
				// subject.
				log.error("错误：未能成功加载msgframe配置，将不能使用msgframe相关功能");
			}
		} catch (Exception e) {
			log.error("初始化ContainerModel失败,msgframe进程启动失败", e);
		}
	}

	/**
	 * Validation errors are gathered through the error listener. On success the msg.env.center
	 * system property is set to the config name and one SubjectModel is built per queue, then per
	 * topic. On failure each error is logged and an exception is thrown.
	 */
	private void init() throws Exception {
		XmlOptions options = new XmlOptions();
		List<XmlError> errors = new ArrayList<XmlError>();
		if (cfg.validate(options.setErrorListener(errors))) {
			System.setProperty("msg.env.center", cfg.getName());
			for (Destination destination : cfg.getDestinations()
					.getQueueArray()) {
				destinations.put(destination.getName(), new SubjectModel(this,
						destination));
			}
			for (Destination destination : cfg.getDestinations()
					.getTopicArray()) {
				destinations.put(destination.getName(), new SubjectModel(this,
						destination));
			}
		} else {
			for (XmlError err : errors) {
				log.error(err.getMessage());
			}
			throw new MsgFrameClientException("msgframe-config.xml解析错误");
		}
	}

	/**
	 * Throws for an unknown name rather than returning null.
	 */
	public SubjectModel findDestination(String subject)
			throws MsgFrameClientException {
		SubjectModel model = destinations.get(subject);
		if (model == null) {
			throw new MsgFrameClientException("找不到主题信息，主题名称" + subject);
		}
		return model;
	}

	public static MsgframeCfg getCfg() {
		return cfg;
	}

	// ContainerModel是一个单例类,采用单例的另一种方式实现
	private static class LazyHolder {
		/**
		 * The holder class is initialized on the first getInstance call, and JVM class
		 * initialization runs the constructor exactly once.
		 */
		private static final ContainerModel INSTANCE = new ContainerModel();
	}

	public static final ContainerModel getInstance() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Loads filePath as a classpath resource and rebuilds destinations in place through init. On
	 * any exception, the old cfg and a snapshot of the old map are restored.
	 */
	public void updateConfig(String filePath) {
		// 缓存上一份配置信息，更新失败时恢复
		MsgframeCfg oldCfg = cfg;
		Map<String, SubjectModel> oldDestinations = new HashMap<String, SubjectModel>(destinations);
		destinations.clear();
		try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(filePath)) {
			log.info("开始更新msgframe配置...");
			cfg = MsgframeCfgDocument.Factory.parse(is)
					.getMsgframeCfg();
			init();
			log.info("更新msgframe配置成功" + filePath);
		} catch (Exception e) {
			cfg = oldCfg;
			destinations.clear();
			destinations.putAll(oldDestinations);
			log.error("更新msgframe配置失败,msgframe进程启动失败" + filePath, e);
		}
	}

	/**
	 * Stops failed broker pools first, whether or not the new config validates. The new config is
	 * validated before anything is swapped, so an invalid document leaves cfg and destinations as
	 * they were. Connections are cleaned up only after a successful swap.
	 */
	public void updateConfig(InputStream inputstream) {
		// 缓存上一份配置信息
		MsgframeCfg oldCfg = cfg;
		try {
			log.info("开始更新msgframe配置...");
			// 将失败的broker相关线程关闭
			this.stopFailBrokerPools();
			// 缓存旧配置的connMap
			ConcurrentHashMap<String, List<ActiveMQConnection>> connOldMap = new ConcurrentHashMap<String, List<ActiveMQConnection>>();
			// The copy fixes the set of connections that can be stopped later; entries added to
			// the shared map afterwards are never considered.
			connOldMap.putAll(ActiveMQResources.getCONN_MAP());
			// 创建一个新的配置map临时变量，等xml校验通过再赋值给新的destinations
			Map<String, SubjectModel> destinationsTemp = new HashMap<String, SubjectModel>();
			// 校验xml
			XmlOptions options = new XmlOptions();
			List<XmlError> errors = new ArrayList<XmlError>();
			MsgframeCfg cfgTemp = MsgframeCfgDocument.Factory
					.parse(inputstream).getMsgframeCfg();
			if (cfgTemp.validate(options.setErrorListener(errors))) {
				// 通过校验，则更新新的cfg到全局
				cfg = cfgTemp;
				for (Destination destination : cfgTemp.getDestinations()
						.getQueueArray()) {
					destinationsTemp.put(destination.getName(),
							new SubjectModel(this, destination));
				}
				for (Destination destination : cfgTemp.getDestinations()
						.getTopicArray()) {
					destinationsTemp.put(destination.getName(),
							new SubjectModel(this, destination));
				}
				synchronized (ContainerModel.class) {
					// 将配置加锁更新
					destinations.keySet().retainAll(destinationsTemp.keySet());
					destinations.putAll(destinationsTemp);
				}
				// 清理无效的连接
				this.clearSpareConn(connOldMap, cfgTemp);
			} else {
				log.error("更新msgframe配置不符合规定,msgframe更新失败,请根据提示修改。");
				for (XmlError err : errors) {
					log.error(err.getMessage());
				}
			}
			log.info("更新msgframe配置成功");
		} catch (Exception e) {
			// 如更新配置异常,之前的配置还有效
			cfg = oldCfg;
			log.error("更新msgframe配置失败,msgframe进程启动失败", e);
		}
	}

	private void stopFailBrokerPools() {
		for (Entry<String, SubjectModel> subjectEntry : this.destinations.entrySet()) {
			subjectEntry.getValue().shutDownBrokerPools();
		}
	}

	/**
	 * Stops each connection key in the snapshot that the new config does not produce.
	 */
	private void clearSpareConn(
			ConcurrentHashMap<String, List<ActiveMQConnection>> connOldMap,
			MsgframeCfg cfgTemp) {
		Set<String> connKeys = getConnKey(cfgTemp);
		for (Entry<String, List<ActiveMQConnection>> entry : connOldMap
				.entrySet()) {
			if (!connKeys.contains(entry.getKey())) {
				ActiveMQResources.getInstance().stopConnection(entry.getKey());
			}
		}
	}

	private Set<String> getConnKey(MsgframeCfg cfgTemp) {
		List<Destination> destinationList = new ArrayList<Destination>();
		Set<String> keys = new HashSet<String>();
		for (Destination destination : cfgTemp.getDestinations()
				.getQueueArray()) {
			destinationList.add(destination);
		}
		for (Destination destination : cfgTemp.getDestinations()
				.getTopicArray()) {
			destinationList.add(destination);
		}
		for (Destination dest : destinationList) {
			String belongCenter = dest.getBelong();
			if (StringUtils.isEmpty(belongCenter)) {
				belongCenter = cfgTemp.getName();
			}
			Center selectCenter = null;
			for (Center center : cfgTemp.getCenters().getCenterArray()) {
				if (belongCenter.equals(center.getName())) {
					selectCenter = center;
					break;
				}
			}
			if (selectCenter != null) {
				String[] clusterNames = selectCenter.getContainClusters().split(
						",");
				for (String clusterName : clusterNames) {
					Cluster selectCluster = null;
					for (Cluster cluster : cfgTemp.getClusters()
							.getClusterArray()) {
						if (clusterName.equals(cluster.getName())) {
							selectCluster = cluster;
							break;
						}
					}
					if (selectCluster != null) {
						for (Cluster.Url url : selectCluster.getUrlArray()) {
							String key = selectCluster.getName() + "_"
									+ url.getStringValue();
							keys.add(key);
						}
					} else {
						log.error("找不到中心归属的集群信息，集群名称：" + clusterName + " 中心信息："
								+ selectCenter);
					}
				}
			} else {
				log.error("找不到主题为:" + dest.getName() + "归属中心为:"
						+ belongCenter + "的信息");
			}
		}
		return keys;
	}
	
	/**
	 * Reads ip, port and token from msgframe.properties, or from the classpath resource named by
	 * msgframe.properties.path, and fails if any is blank. It posts {"token":...} to
	 * /api/getMsgframeConfig and requires retCode "200" and a data object. It then parses
	 * data.result as JSON and returns its "msgframe-config" entry, which is null if that key is
	 * absent.
	 */
	private static String getRemoteConfig() throws Exception{
		Properties pps = new Properties();
		String msgframePropertiesPath="msgframe.properties";
		if(StringUtils.isNotBlank(System.getProperty("msgframe.properties.path"))){
			msgframePropertiesPath=System.getProperty("msgframe.properties.path");
		}
		try (InputStream is = ContainerModel.class.getClassLoader()
				.getResourceAsStream(msgframePropertiesPath)) {
			pps.load(is);
		}
		String ip = pps.getProperty("msgframe.remote.http.ip");
		String port = pps.getProperty("msgframe.remote.http.port");
		String token = pps.getProperty("msgframe.remote.http.token");
		if (StringUtils.isBlank(ip) || StringUtils.isBlank(port) || StringUtils.isBlank(token)) {
			throw new MsgFrameClientException("配置信息有误，ip、port、token必须配置");
		}
		String addr = "http://" + ip + ":" + port + "/api/getMsgframeConfig";
		JSONObject json = new JSONObject();
		json.put("token", token);
		String result = HttpRequest.sendPost(addr, json.toString());
		JSONObject jsonResult = JSONObject.parseObject(result);
		if (!"200".equals(jsonResult.getString("retCode"))) {
			throw new MsgFrameClientException("获取远程配置失败,remote addr=" + addr
					+ ", retCode=" + jsonResult.getString("retCode")
					+ ",retInfo=" + jsonResult.getString("retInfo"));
		}
		JSONObject configData = jsonResult.getJSONObject("data");
		if (null == configData) {
			throw new MsgFrameClientException("获取远程配置失败，未返回配置信息");
		}
		String configStr = configData.getString("result");
		// The whole remote result map replaces configMap, not just the XML entry.
		configMap = (Map) JSON.parse(configStr);
		return configMap.get("msgframe-config");
	}
}
