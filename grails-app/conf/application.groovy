// The application's settings, read into grails.util.Holders' config at start.
grails.serverURL = 'http://localhost:8080/warehouse'

dataSource {
    dbCreate = 'create-drop'
    driverClassName = 'org.h2.Driver'
    url = 'jdbc:h2:mem:warehouse;DB_CLOSE_DELAY=-1'
    username = 'sa'
    password = ''
}

hibernate {
    cache.use_second_level_cache = false
    cache.use_query_cache = false
}
